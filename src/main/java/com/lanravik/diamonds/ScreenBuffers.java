/*
 * Scene state shared with drawing code: two bitmaps, a board draw context, a plain lock object,
 * and the display metrics read from the running activity at construction.
 */
package com.lanravik.diamonds;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

public class ScreenBuffers extends InputScene
{
    public Bitmap bitmapA;
    public Bitmap bitmapB;
    public DrawContext board;
    public Object lock;
    public final DisplayMetrics metrics;

    public ScreenBuffers()
    {
        this.lock = new Object();
        this.metrics = GameActivity.instance.getResources().getDisplayMetrics();
    }
}
