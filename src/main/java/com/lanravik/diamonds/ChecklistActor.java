/*
 * Shows a vertical list with one wrapped text row per task, optionally preceded by a check-mark
 * image that reveals whether the task is done. The constructor builds the rows and stacks them
 * with 5-pixel margins, computing the actor's height. update reveals one more mark every 200 ms,
 * draws every row each frame, and returns false once all marks have been shown. Without marks, the
 * rows are prefixed with a dash and update keeps returning true.
 */
package com.lanravik.diamonds;

public final class ChecklistActor extends Actor {
    private BitmapWrapper[] checkMarks = null;

    private WrappedTextLayer[] rows = null;

    private int[] markY;

    private int shown = 0;

    private long lastStep;

    private boolean showChecks;

    public ChecklistActor(GameApp app,
                          DiamondGame game, boolean showMarks) {
        super(
            app,
            ChoiceMenu.defaultWidth(app),
            -1
        );

        showChecks = showMarks;
        // There is one row per entry in GameScreen.taskDone, with its text taken from
        // GameScreen.taskTexts at the same index.
        rows = new WrappedTextLayer[GameScreen.taskDone.length];

        if (showMarks) {
            checkMarks = GemSprite.loadFrames("checkMark", 2);
            markY = new int[rows.length];
        }

        // The text starts at the mark width plus 5, so that much is taken from the text width.
        final int markSize = showMarks ? checkMarks[0].bitmap.getWidth()
            + 5 : 0;
        final int contentWidth = width - markSize;
        // Height is accumulated below, starting from the 5-pixel top margin.
        height = 5;

        if (showMarks) {
            final int markHeight = checkMarks[0].bitmap.getHeight();

            for (int i = 0; i < rows.length; i++) {
                rows[i] =
                    new WrappedTextLayer(
                        app,
                        5 + checkMarks[0].bitmap
                            .getWidth(),
                        0,
                        contentWidth,
                        GameScreen.taskTexts[i],
                        game.font
                    );

                // The taller of the text and the mark sets the row height, and the shorter one is
                // centred. For example, text 30 high and a mark 20 high at height 5 put the text
                // at 5 and the mark at 10, and height becomes 35.
                if (rows[i].height > markHeight) {
                    rows[i].offsetY = height;
                    markY[i] = height
                        + (rows[i].height - markHeight >> 1);
                    height += rows[i].height;
                }
                else {
                    rows[i].offsetY = height
                        + (markHeight - rows[i].height >> 1);
                    markY[i] = height;
                    height += markHeight;
                }
            }
        }
        else {
            // Without marks the text starts at x 0, and each row is exactly as tall as its text.
            for (int i = 0; i < rows.length; i++) {
                rows[i] =
                    new WrappedTextLayer(
                        app,
                        0,
                        0,
                        contentWidth,
                        " - " + GameScreen.taskTexts[i],
                        game.font
                    );
                rows[i].offsetY = height;
                height += rows[i].height;
            }
        }

        height += 5;
        // time is still 0 here because draw has not run yet, so the first mark appears about 200
        // ms into the actor's clock.
        lastStep = time;
    }

    @Override
    public final boolean update() {
        boolean alive = true;

        // shown runs one step past rows.length before returning false. With 3 rows, marks appear
        // as shown goes from 1 to 3, and update returns false when shown becomes 4.
        if (showChecks && time - lastStep > 200L
            && shown <= rows.length) {
            lastStep = time;

            if (++shown > rows.length)
            {
                alive = false;
            }
        }

        for (int i = 0; i < rows.length; i++) {
            if (shown > i && showChecks)
            {
                canvas
                    .drawBitmapAligned(
                        checkMarks[GameScreen.taskDone[i] ? 0
                            : 1],
                        0,
                        markY[i],
                        20
                    );
            }

            rows[i].visible = true;
            // Rows draw with this actor's time and a canvas already translated by its offset, so
            // their offsetY values are relative to this actor.
            rows[i].draw(time, canvas);
        }

        return alive;
    }
}
