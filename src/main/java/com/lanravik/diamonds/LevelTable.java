package com.lanravik.diamonds;

/**
 * The 90 levels, indexed like LevelProgress: levels[world][stage].
 */
public final class LevelTable {
    /** One level: its time, the points to earn, its gem types, special cells and stone task. */
    public static final class Level {
        /** The level's time in ms. */
        public final int timeLimit;
        /** The points to earn before the key stone comes. */
        public final int targetPoints;
        /** How many of the 8 gem types come on the board. */
        public final int gemTypes;
        /** How many special cells of each GemSprite type (8..15) the board gets. */
        public final int[] cells = new int[16];
        /** The stone-count task: how many stones of type stoneType to remove, 0 for none. */
        public int stones;
        /**
         * The gem type of the task's stones, always below gemTypes.
         */
        public int stoneType;

        Level(int timeLimit, int targetPoints, int gemTypes) {
            this.timeLimit = timeLimit;
            this.targetPoints = targetPoints;
            this.gemTypes = gemTypes;
        }
    }

    /**
     * Six worlds of 15 stages; index w * 15 + s runs 0..89.
     */
    public static final Level[][] levels = new Level[6][15];

    static {
        // The points grow by 20 a level and the time by 2 s a level, from 300 points in 2 minutes;
        // 6 gem types in the first two worlds, 7 after.
        for (int w = 0; w < 6; w++) {
            for (int s = 0; s < 15; s++) {
                int index = w * 15 + s;
                // Example: index 20 (world 1, stage 5) gets 160000 ms, 700 points and 6 gem types.
                Level l = levels[w][s] = new Level(120000 + index * 2000, 300 + index * 20, w < 2 ? 6 : 7);
                // Each kind comes from the level whose Mascot popup introduces it: the stone-count
                // task 4, skull 7, ice 10, rocks 11, holes 14, lianas 32, walls 46, sick 47.
                if (index >= 4 && index % 2 == 0) {
                    l.stones = 10 + index / 3;
                    // Taken modulo gemTypes, so the stone type is always one that comes on the
                    // board.
                    l.stoneType = index % l.gemTypes;
                }
                l.cells[13] = index >= 7 && (s == 7 || s == 9) ? 1 : 0;
                l.cells[14] = index >= 10 && s % 2 == 0 ? 4 : 0;
                l.cells[9] = index >= 11 && s % 2 == 1 ? 3 : 0;
                // The last stage of every world gets these cells, with no index threshold; index
                // 14 is the first.
                l.cells[15] = s == 14 ? 6 : 0;
                l.cells[11] = index >= 32 && s % 3 == 2 ? 4 : 0;
                l.cells[8] = index >= 46 && s % 5 == 1 ? 6 : 0;
                l.cells[12] = index >= 47 && s % 2 == 0 ? 1 : 0;
            }
        }
    }
}
