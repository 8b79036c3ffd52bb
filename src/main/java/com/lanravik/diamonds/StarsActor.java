/*
 * Shows a row of five star slots and lights one more every 200 ms until maxStars are lit. update
 * draws the empty frame in each slot and the lit frame over the first litStars slots, then returns
 * false once the target is reached. That return value also sets visible.
 */
package com.lanravik.diamonds;

final class StarsActor extends Actor {
    private BitmapWrapper[] starImages = null;

    private int starWidth = 0;

    private int maxStars = 0;

    private int litStars = 0;

    private int startX = 0;

    private long lastStep = -1L;

    public StarsActor(GameApp app, int w, int maxCount)
        {
        // The screen size passed to the superclass is replaced straight away by the star height
        // and the given width.
        super(app, app.screenWidth, app.screenHeight);

        starImages = GemSprite.loadFrames("stars", 2);
        starWidth = starImages[0].bitmap.getWidth();
        height = starImages[0].bitmap.getHeight() + 20;
        width = w;
        // Equal gaps around and between the five stars
        startX = (width - starWidth * 5) / 6;

        maxStars = maxCount;
    }

    @Override
    public final boolean update() {
        boolean alive = true;

        if (lastStep == -1L)
        {
            lastStep = time;
        }

        if (time - lastStep > 200L) {
            lastStep = time;

            if (++litStars > maxStars) {
                // litStars is clamped to maxStars; with maxStars 0, the first update already
                // returns false.
                litStars = maxStars;
            }
        }

        int x = startX;

        int i = 0;

        while (i < 5) {
            // Only five slots are drawn, so a maxStars above 5 keeps the actor running after every
            // slot is lit.
            canvas
                .drawBitmapAligned(starImages[1], x, 10, 20);

            if (i < litStars) {
                canvas.drawBitmapAligned(starImages[0], x, 10, 20);
            }

            i++;
            x += starWidth + startX;
        }

        if (litStars == maxStars) {
            alive = false;
        }

        visible = alive;

        return alive;
    }
}
