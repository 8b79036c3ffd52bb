package com.lanravik.diamonds;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A J2ME-style font over an Android Paint. Text is placed by its top edge; anchor 0 is left, 1
 * right and 2 centred on x.
 */
public final class Font {
    public final int height;
    private final Paint paint;

    public Font(int size, int color, boolean bold) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size);
        paint.setColor(color);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // Leading is excluded. Ascent is negative, so ascent -45 and descent 12 give a height of
        // 57.
        height = metrics.descent - metrics.ascent;
    }

    public final int stringWidth(String s) {
        // Rounded up, so widths summed for layout never fall short of the drawn text.
        return (int) Math.ceil(paint.measureText(s));
    }

    public final int getCharWidth(char c) {
        return (int) Math.ceil(paint.measureText(String.valueOf(c)));
    }

    public final void drawText(DrawContext g, String s, int x, int y, int anchor) {
        drawTextPart(g, s, x, y, anchor, s.length());
    }

    /** Draws the first count characters, placed as the whole text would be. */
    public final void drawTextPart(DrawContext g, String s, int x, int y, int anchor, int count) {
        if (anchor == 1) {
            x -= stringWidth(s);
        } else if (anchor == 2) {
            // Half the width, rounded down: a 101-pixel string starts 50 pixels left of x.
            x -= stringWidth(s) >> 1;
        }
        // count is clamped to 0..length, so a negative count draws nothing and an oversized one
        // the whole text. The baseline is y minus the negative ascent, which puts the top edge at
        // y.
        g.canvas.drawText(s, 0, Math.max(0, Math.min(count, s.length())), x, y - paint.getFontMetricsInt().ascent, paint);
    }
}
