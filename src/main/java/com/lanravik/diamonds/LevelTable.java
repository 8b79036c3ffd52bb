package com.lanravik.diamonds;

/**
 * The 90 levels, indexed like LevelProgress: levels[world][stage].
 */
public final class LevelTable {
    /** One level: its time, the points to earn and its gem types. */
    public static final class Level {
        /** The level's time in ms. */
        public final int moveLimit;
        /** The points to earn before the key stone comes. */
        public final int difficulty;
        /** How many of the 8 gem types come on the board. */
        public final int gemTypes;

        Level(int moveLimit, int difficulty, int gemTypes) {
            this.moveLimit = moveLimit;
            this.difficulty = difficulty;
            this.gemTypes = gemTypes;
        }
    }

    public static final Level[][] levels = new Level[6][15];

    static {
        // The points grow by 20 a level and the time by 2 s a level, from 300 points in 2 minutes;
        // 6 gem types in the first two worlds, 7 after.
        for (int w = 0; w < 6; w++) {
            for (int s = 0; s < 15; s++) {
                int index = w * 15 + s;
                levels[w][s] = new Level(120000 + index * 2000, 300 + index * 20, w < 2 ? 6 : 7);
            }
        }
    }
}
