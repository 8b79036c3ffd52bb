package com.lanravik.diamonds;

public final class ScorePopup {
    private static int maxWidth = Integer.MIN_VALUE;
    private static int scoreScale;
    private static String[] labels = new String[]{"10", "20", "30", "40", "50", "60", "70", "80", "90", "100"};
    private static int[] labelWidths = new int[10];
    private static DiamondGame gameRef;
    private String text;
    private int x;
    private int y;
    public long endTime;


    /**
     * @param s         score value (multiples of 10 up to 100 use the
     *                  pre-measured labels)
     * @param x         column on the board
     * @param y         row on the board
     * @param startTime time the popup is created
     */
    public ScorePopup(int s, int x, int y, long startTime) {
        String sText;
        int sw;
        // Multiples of 10 from 10 to 100 use the pre-measured labels. A value of 0 or a negative
        // multiple would index -1 or below and throw.
        if (s <= 100 && s % 10 == 0) {
            int idx = (s / 10) - 1;
            sText = labels[idx];
            sw = labelWidths[idx];
        } else {
            sText = String.valueOf(s);
            sw = gameRef.font.stringWidth(sText);
        }
        this.text = sText;
        // The text is centred in a maxWidth square at the cell. For example, with width 40 and
        // text 20 wide, it is indented by 10.
        this.x = (x * scoreScale) + ((maxWidth - sw) >> 1);
        this.y = (y * scoreScale) + ((maxWidth - gameRef.font.height) >> 1);
        this.endTime = 1000L + startTime;
    }

    /** initialize the rendering bounds and pre-measure the
     * 10..100 number labels. */
    public static void init(int width, int scale, DiamondGame game) {
        maxWidth = width;
        scoreScale = scale;
        gameRef = game;
        for (int i = 0; i < 10; i++) {
            labelWidths[i] = gameRef.font.stringWidth(labels[i]);
        }
    }

    public final void render(DrawContext canvas, long time) {
        // delta is the elapsed time, 0..1000 ms. The popup rises by up to maxWidth pixels over
        // that second.
        int delta = (int) (1000L - (this.endTime - time));
        if (delta < 0) {
            return;
        }
        delta = (delta * maxWidth) / 1000;
        gameRef.font.drawText(canvas, this.text, this.x, this.y - delta, 0);
    }
}
