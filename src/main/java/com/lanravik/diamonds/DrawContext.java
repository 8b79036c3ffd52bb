/*
 * Wraps an Android Canvas in a small integer drawing API: colour, clipping, anchored bitmaps and
 * text, transformed sub-image blits, raw pixel blits, and clip and matrix queries. One Paint per
 * instance carries the colour, and methods that change its style or text alignment put the old
 * value back. Coordinates follow the canvas's current transform, which translate accumulates and
 * clipRect keeps. The scratch rectangle and matrices are static, so every instance shares them and
 * their contents last only within one call.
 */
package com.lanravik.diamonds;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Region.Op;
import android.util.DisplayMetrics;

public final class DrawContext {
  /**
   * Scratch objects shared by all instances; each call overwrites what it uses.
   */
  private static final RectF tmpRect = new RectF();
  private static final Matrix tmpMatrix = new Matrix();
  private static final Matrix tmpMatrixValues = new Matrix();
  private static final float[] matrixValues = new float[9];
  private static final Matrix transformMatrix = new Matrix();
  private static final Matrix savedMatrix = new Matrix();
  private static final Region clipRegion = new Region();

  public Canvas canvas;
  private Rect clipBounds;
  public final Paint paint;
  public final DisplayMetrics metrics;
  
  public DrawContext(Canvas canvas) {
    this(canvas, null);
  }

  public DrawContext(Canvas canvas, DisplayMetrics metrics) {
    this.clipBounds = new Rect();
    this.canvas = canvas;
    // With no metrics given, this reads them from GameActivity.instance, which must already be set.
    this.metrics = metrics == null ? GameActivity.instance.getResources().getDisplayMetrics() : metrics;
    this.paint = new Paint();
    this.paint.setStyle(Style.FILL);
  }

  public static void prepare() {
    
  }

  public final void setColor(int aRGB) {
    // The top byte of aRGB is ignored and alpha is forced to 255, so 0x80FF8000 gives alpha 255,
    // red 0xFF, green 0x80 and blue 0x00.
    this.paint.setARGB(0xff, 0xff & (aRGB >> 0x10), 0xff & (aRGB >> 8), aRGB & 0xff);
  }

  public final void translate(int x, int y) {
    this.canvas.translate(x, y);
  }

  /**
   * Replaces the clip instead of intersecting it. The rectangle is mapped to device coordinates
   * first, because restoreToCount(1) also resets the matrix, and the matrix is set back afterwards
   * so later drawing keeps its translation. After translate(10, 20), clipRect(0, 0, 5, 5) clips to
   * device (10, 20)-(15, 25). State from earlier save() calls is dropped.
   */
  public final void clipRect(int x, int y, int w, int h) {
    tmpRect.set(x, y, x + w, y + h);
    this.canvas.getMatrix(tmpMatrix);
    tmpMatrix.mapRect(tmpRect);
    // Canvas no longer honours Op.REPLACE, so the base state is restored and the clip set again.
    this.canvas.restoreToCount(1);
    this.canvas.save();
    this.canvas.clipRect((int)tmpRect.left, (int)tmpRect.top, (int)tmpRect.right, (int)tmpRect.bottom);
    this.canvas.setMatrix(tmpMatrix);
  }

  /**
   * Bit 8 shifts the image left by its full width, otherwise bit 1 by half; bits 32 and 2 do the
   * same vertically. A 30x20 image at (100, 50) with bits 1 and 32 has its top-left at (85, 30).
   */
  public final void drawBitmapAligned(BitmapWrapper image, int x, int y, int alignment) {
    if ((alignment & 8) != 0) {
      x -= image.bitmap.getWidth();
    }
    else if ((alignment & 1) != 0) {
      x -= image.bitmap.getWidth() >> 1;
    }
    if ((alignment & 32) != 0) {
      y -= image.bitmap.getHeight();
    }
    else if ((alignment & 2) != 0) {
      y -= image.bitmap.getHeight() >> 1;
    }
    this.canvas.drawBitmap(image.bitmap, x, y, this.paint);
  }

  // Mirrors and/or rotates the source region according to xform, then draws it aligned at the destination.
  public final void drawBitmapTransformed(BitmapWrapper image, int srcX, int srcY, int srcW, int srcH, int xform, int dstX, int dstY, int alignment) {
    transformMatrix.reset();
    // The caller's matrix is saved so it can be concatenated below, keeping the blit in the
    // caller's coordinate space.
    this.canvas.getMatrix(savedMatrix);
    // Xform values 2, 7, 1 and 4 mirror horizontally, and srcX is re-expressed in the mirrored
    // bitmap. In a 40-wide image, a 10-wide region at srcX 10 now starts at 20.
    if (xform == 2 || xform == 7 || xform == 1 || xform == 4) {
      transformMatrix.postScale(-1, 1);
      transformMatrix.postTranslate(image.bitmap.getWidth(), 0);
      srcX = image.bitmap.getWidth() - (srcX + srcW);
    }
    // Values 5 and 7 rotate 90 degrees. The rotated bitmap is height wide, so the region's origin
    // and size are swapped into rotated coordinates.
    if (xform == 5 || xform == 7) {
      transformMatrix.postRotate(90);
      transformMatrix.postTranslate(image.bitmap.getHeight(), 0);
      int tmp = image.bitmap.getHeight() - (srcY + srcH);
      srcY = srcX;
      srcX = tmp;
      tmp = srcW;
      srcW = srcH;
      srcH = tmp;
    }
    else if (xform == 3 || xform == 1) {
      transformMatrix.postRotate(180);
      transformMatrix.postTranslate(image.bitmap.getWidth(), image.bitmap.getHeight());
      srcX = image.bitmap.getWidth() - (srcX + srcW);
      srcY = image.bitmap.getHeight() - (srcY + srcH);
    }
    else if (xform == 6 || xform == 4) {
      transformMatrix.postRotate(270);
      transformMatrix.postTranslate(0, image.bitmap.getWidth());
      int tmp = image.bitmap.getWidth() - (srcX + srcW);
      srcX = srcY;
      srcY = tmp;
      tmp = srcW;
      srcW = srcH;
      srcH = tmp;
    }
    // Anchoring uses the transformed region size, so a rotated region is anchored by its swapped
    // width and height.
    if ((alignment & 8) != 0) {
      dstX -= srcW;
    }
    else if ((alignment & 1) != 0) {
      dstX -= srcW >> 1;
    }
    if ((alignment & 32) != 0) {
      dstY -= srcH;
    }
    else if ((alignment & 2) != 0) {
      dstY -= srcH >> 1;
    }
    // Moves the transformed bitmap so the region's corner lands on (dstX, dstY). In the mirror
    // example with dstX 50, the shift is 30 and the region covers 50 to 59.
    transformMatrix.postTranslate(dstX - srcX, dstY - srcY);
    transformMatrix.postConcat(savedMatrix);
    this.canvas.save();
    // The clip is set while the caller's matrix is still active, so it is in caller coordinates
    // and hides the rest of the bitmap, which is drawn whole. restore then drops both this clip
    // and the temporary matrix.
    this.canvas.clipRect(dstX, dstY, dstX + srcW, dstY + srcH, Op.INTERSECT);
    this.canvas.setMatrix(transformMatrix);
    this.canvas.drawBitmap(image.bitmap, 0, 0, this.paint);
    this.canvas.restore();
  }

  public final void drawText(String text, int x, int y, int alignment) {
    Align savedAlign = this.paint.getTextAlign();
    // Bit 4 selects left alignment, otherwise bit 1 centre, otherwise right, so x marks the start,
    // middle or end of the text. With an ascent of -12 and y of 10, bit 16 puts the baseline at
    // 22, so the text's top sits near y.
    this.paint.setTextAlign((alignment & 4) != 0 ? Align.LEFT : ((alignment & 1) != 0 ? Align.CENTER : Align.RIGHT));
    // Text is drawn at the given point. Bit 16 offsets the baseline by the ascent, bit 64 leaves it
    // as is, and otherwise it is offset by the descent.
    this.canvas.drawText(text, x, y - ((alignment & 16) != 0 ? this.paint.ascent() : ((alignment & 64) != 0 ? 0 : this.paint.descent())), this.paint);
    this.paint.setTextAlign(savedAlign);
  }

  /**
   * Draws scanline-strided ARGB ints straight from the array, keeping their alpha, without making
   * a Bitmap.
   */
  public final void drawPixels(int[] pixels, int offset, int scanline, int x, int y, int width, int height) {
    Style prevStyle = this.paint.getStyle();
    this.paint.setStyle(Style.FILL);
    this.canvas.drawBitmap(pixels, offset, scanline, x, y, width, height, true, this.paint);
    this.paint.setStyle(prevStyle);
  }

  /**
   * Clip bounds are reported in the canvas's current local coordinates, so they shift after
   * translate.
   */
  public final int getClipLeft() {
    this.canvas.getClipBounds(this.clipBounds);
    return this.clipBounds.left;
  }

  /**
   * Fills a 7x7 rounded shape whose top-left, not centre, is at (x, y).
   */
  public final void drawDot(int x, int y) {
    Style prev = this.paint.getStyle();
    this.paint.setStyle(Style.FILL);
    RectF oval = new RectF(x, y, x + 7, y + 7);
    this.canvas.drawRoundRect(oval, 7, 7, this.paint);
    this.paint.setStyle(prev);
  }

  /**
   * Intersects with the current clip, so unlike clipRect it can only shrink the clip.
   */
  public final void clipTo(int x, int y, int w, int h) {
    this.canvas.clipRect(x, y, x + w, y + h, Op.INTERSECT);
  }

  public final int getClipTop() {
    this.canvas.getClipBounds(this.clipBounds);
    return this.clipBounds.top;
  }

  public final void fillRect(int x, int y, int w, int h) {
    Style prev = this.paint.getStyle();
    this.paint.setStyle(Style.FILL);
    this.canvas.drawRect(x, y, x + w, y + h, this.paint);
    this.paint.setStyle(prev);
  }

  public final int getClipWidth() {
    this.canvas.getClipBounds(this.clipBounds);
    return this.clipBounds.right - this.clipBounds.left;
  }

  public final int getClipHeight() {
    this.canvas.getClipBounds(this.clipBounds);
    return this.clipBounds.bottom - this.clipBounds.top;
  }

  /**
   * Entry 2 of the 3x3 matrix values is the x translation, truncated to int.
   */
  public final int getMatrixTranslateX() {
    this.canvas.getMatrix(tmpMatrixValues);
    tmpMatrixValues.getValues(matrixValues);
    return (int) matrixValues[2];
  }

  /**
   * Entry 5 of the matrix values is the y translation.
   */
  public final int getMatrixTranslateY() {
    this.canvas.getMatrix(tmpMatrixValues);
    tmpMatrixValues.getValues(matrixValues);
    return (int) matrixValues[5];
  }
}
