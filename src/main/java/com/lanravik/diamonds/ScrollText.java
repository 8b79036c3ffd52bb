/*
 * Animates a centred message panel that slides down from above the top edge over 700 ms, holds for
 * 3 seconds, then slides back up over 700 ms. drawFrame advances the phase from the frame time,
 * starting each phase's clock on its first frame, and then draws the panel and text. It uses the
 * owner's canvas and push and pop methods, so it must be called while the owner is drawing.
 * isFinished turns true after slide-out, but later frames still draw at the final position.
 */
package com.lanravik.diamonds;

final class ScrollText {
    private long phaseStart;

    private GameScreen owner;

    private int lineHeight;

    private int panelWidth;

    private int textX;

    private int baseX;

    private int startY;

    private int y;

    private String text;

    // 0 = sliding in, 1 = holding, 2 = sliding out, 3 = finished
    private int phase;

    public ScrollText(GameScreen gameScreen, String message) {
        owner = gameScreen;
        phase = 0;
        // Long.MIN_VALUE marks a phase whose clock has not started yet.
        phaseStart = Long.MIN_VALUE;
        text = message;
        // The panel is the text width plus one tile of padding on each side; textX centres the
        // text in the panel and baseX centres the panel on the screen.
        panelWidth =
            gameScreen.game.font.stringWidth(message) + (gameScreen.tileSize << 1);
        lineHeight = gameScreen.game.font.height + gameScreen.tileSize;
        textX = (panelWidth - gameScreen.game.font.stringWidth(message)) / 2;
        baseX = (gameScreen.width - panelWidth) / 2;
        startY = 0 - gameScreen.tileSize;
        // Starts fully hidden at -lineHeight - tileSize; slide-in ends at -tileSize.
        y = -lineHeight - gameScreen.tileSize;
    }

    public final void drawFrame(DrawContext canvas, long frameTime) {
        int elapsed;

        switch (phase) {
        case 0: {
            if (phaseStart == Long.MIN_VALUE)
            {
                phaseStart = frameTime;
            }

            elapsed = (int) (frameTime - phaseStart);

            if (elapsed > 700) {
                y = startY;
                phaseStart = Long.MIN_VALUE;
                phase = 1;
            }
            else {
                // Elapsed time from 0 to 700 maps to a table index from 0 to 255, so 350 ms reads
                // entry 127. The entry times lineHeight divided by 1024 is how far the panel has
                // come down from its start.
                y = (DiamondGame.quarticTable[elapsed * 255 / 700]
                    * lineHeight >> 10)
                    - lineHeight - owner.tileSize;
            }
            break;
        }
        case 1: {
            if (phaseStart == Long.MIN_VALUE)
            {
                phaseStart = frameTime;
            }

            // Hold for 3000 ms.
            if (frameTime - phaseStart > 3000L) {
                phase = 2;
                phaseStart = Long.MIN_VALUE;
            }

            break;
        }
        case 2:
            if (phaseStart == Long.MIN_VALUE)
            {
                phaseStart = frameTime;
            }

            elapsed = (int) (frameTime - phaseStart);

            if (elapsed > 700) {
                y = 0 - lineHeight - owner.tileSize;
                phase = 3;
            }
            else {
                // Moves up by the same eased amount, so at 700 ms it returns to the hidden
                // position.
                y = 0
                    - owner.tileSize
                    - (lineHeight
                    * DiamondGame.quarticTable[elapsed
                    * 255 / 700] >> 10);
            }

            break;
        default:
            break;
        }

        // The panel is drawn through the owner's canvas inside a saved state, so the translation
        // is undone before the text is drawn at absolute coordinates.
        owner.pushState();
        owner.canvas.translate(baseX, y);
        owner.drawPanel(owner.canvas, panelWidth, lineHeight + owner.tileSize);
        owner.popState();
        owner.game.font
            .drawText(canvas, text, baseX + textX,
                y + lineHeight + owner.tileSize - 80
                    - owner.game.font.height, 0);
    }

    public final boolean isFinished() {
        return phase == 3;
    }
}
