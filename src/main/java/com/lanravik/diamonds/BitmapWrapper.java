/*
 * Holds an Android Bitmap and offers ARGB_8888 creation, size and pixel read-out, cropping, and a
 * DrawContext that draws into the bitmap.
 */
package com.lanravik.diamonds;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class BitmapWrapper {
  public Bitmap bitmap;

  public BitmapWrapper(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public static BitmapWrapper create(int width, int height) {
    return new BitmapWrapper(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
  }

  public final int getHeight() {
    return this.bitmap.getHeight();
  }

  /**
   * Each call builds a new Canvas and DrawContext, and the one-argument DrawContext constructor
   * reads display metrics from GameActivity.instance.
   */
  public final DrawContext getCanvasDrawer() {
    return new DrawContext(new Canvas(this.bitmap));
  }

  /**
   * Copies a width by height block from the bitmap's top-left corner into pixels, starting at
   * index 0, with rows stride entries apart.
   */
  public final void getPixels(int[] pixels, int stride, int width, int height) {
    this.bitmap.getPixels(pixels, 0, stride, 0, 0, width, height);
  }

  public final int getWidth() {
    return this.bitmap.getWidth();
  }

  /**
   * Only the left edge is chosen by x; the strip always starts at row 0 and is height rows tall.
   */
  public static BitmapWrapper cropBitmap(BitmapWrapper source, int x, int width, int height) {
    Bitmap cropped = Bitmap.createBitmap(source.bitmap, x, 0, width, height);
    return new BitmapWrapper(cropped);
  }

  /**
   * pixels is read row by row, width ints per row, as ARGB_8888 colours.
   */
  public static BitmapWrapper createFromPixels(int[] pixels, int width, int height) {
    Bitmap result = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    return new BitmapWrapper(result);
  }
}
