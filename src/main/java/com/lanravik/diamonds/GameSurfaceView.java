/*
 * Shows each frame stretched over the view and forwards touches to GameEngine.canvas in that app's
 * screen coordinates. present draws the given bitmap onto the whole surface, while onTouchEvent
 * turns down, move and up into actions 0, 1 and 2 and scales the touch point.
 */
package com.lanravik.diamonds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The view of the layout: shows each drawn frame scaled to its size and passes touches on to the
 * display in virtual-screen coordinates.
 */
public final class GameSurfaceView extends SurfaceView {
    /**
     * Reused for every frame so that present allocates no Rect.
     */
    private final Rect destination = new Rect();

    public GameSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Draws the frame onto the surface, when there is one. */
    public void present(Bitmap frame) {
        SurfaceHolder holder = getHolder();
        // Before the surface exists, or after it is destroyed, the frame is dropped.
        if (holder.getSurface() == null || !holder.getSurface().isValid()) {
            return;
        }
        Canvas c = holder.lockCanvas();
        if (c != null) {
            destination.set(0, 0, getWidth(), getHeight());
            c.drawBitmap(frame, null, destination, null);
            holder.unlockCanvasAndPost(c);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        GameApp app = GameEngine.canvas;
        // A zero width or height would divide by zero in the scaling below.
        if (app == null || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        int action;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                action = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                action = 1;
                break;
            case MotionEvent.ACTION_UP:
                action = 2;
                break;
            default:
                // Other actions are consumed but not passed on.
                return true;
        }
        // Example: a 1080-wide view with screenWidth 240 maps x 540 to 540 * 240 / 1080 = 120.
        app.pointer(action, (int) (event.getX() * app.screenWidth / getWidth()), (int) (event.getY() * app.screenHeight / getHeight()));
        return true;
    }
}
