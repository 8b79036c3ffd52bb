/*
 * Keeps the player's position, world 0 to 5 and stage 0 to 14, as static state and derives
 * progress rules from it. Stages 0, 3, 7 and 11 act as checkpoints: save writes a record only
 * there unless saving is disabled, and getTarget, getPrevious, rewind and stepsUntilNext measure
 * stage against them. Other methods compute a 0 to 5 difficulty from the last level's time and
 * score deviation, which of seven slots are unlocked, and a tier used for bonus eligibility.
 */
package com.lanravik.diamonds;

public final class LevelProgress {
    public static int world;

    public static int stage;

    public static int lastDeviation;

    public static long timeUsed;

    /**
     * Checkpoint stages in ascending order; the methods below rely on that order when they stop at
     * the first one above stage.
     */
    private static int[] STAGE_THRESHOLDS = {0, 3, 7, 11};

    public static void advance(DiamondGame game) {
        stage++;

        // Stage 14 wraps to stage 0 of the next world, and world 5 stage 14 wraps to world 0 stage
        // 0.
        if (stage > 14) {
            stage = 0;
            if (++world > 5) {
                stage = 0;
                world = 0;
            }
        }

        save(game);
    }

    public static boolean isSpecialStage() {
        // Returns true only when stage equals one of the four checkpoints.
        int idx = 0;

        while (true) {
            if (idx < 4) {
                if (STAGE_THRESHOLDS[idx] != stage) {
                    idx++;
                    continue;
                }
            }
            else {
                return false;
            }
            break;
        }
        return true;
    }

    public static boolean isUnlocked(int slot) {
        boolean open = false;

        // Example: world 1 stage 5 opens slots 0, 1 and 2 (level index 20). A completed task for
        // the slot opens it regardless of these rules.
        switch (slot) {
        case 0:
            open = world > 1 || world == 1 && stage > 4;
            break;
        case 1:
            open = world > 0;
            break;
        case 2:
            open = getLevelIndex() >= 8;
            break;
        case 3:
            open = getLevelIndex() >= 6;
            break;
        case 4:
            open = world > 2;
            break;
        case 5:
            open = world > 1;
            break;
        case 6:
            open = world > 3 && (world != 4 || stage != 0);
            break;
        default:
            open = false;
        }

        return open || DiamondGame.taskCompleted[slot];
    }

    public static int stepsUntilNext() {
        int result = -1;

        for (int i = 0; i < 4; i++) {
            // Distance to the next checkpoint above stage, or to the end of the world after the
            // last one: stage 4 gives 3, and stage 12 gives 3.
            if (STAGE_THRESHOLDS[i] - stage > 0) {
                result = STAGE_THRESHOLDS[i] - stage;
                break;
            }
        }

        if (result == -1) {
            result = 15 - stage;
        }

        return result;
    }

    public static void save(DiamondGame game) {
        // A record is written only at a checkpoint, or whenever saving is disabled, and only when
        // world or stage differ from what was last recorded.
        boolean canSave = DiamondGame.saveDisabled || isSpecialStage();

        if (canSave
            && (DiamondGame.savedBoard != world || DiamondGame.savedLevel != stage)) {
            // The recorded position is updated before the write, so a failed or skipped write
            // still counts as saved for later calls.
            DiamondGame.savedBoard = world;
            DiamondGame.savedLevel = stage;

            if (game != null) {
                try {
                    game.saveRecord("DIA2MYD");

                }
                catch (GameException e) {
                    // Silently ignore
                }
            }
        }
    }

    public static int getTarget() {
        if (DiamondGame.saveDisabled) {
            return stage;
        }

        int result = STAGE_THRESHOLDS[0];

        // Returns the next checkpoint above stage, for example 7 for stage 5. From stage 11 up no
        // checkpoint is higher, so it returns checkpoint 0.
        for (int i = 0; i < 4; i++) {
            if (STAGE_THRESHOLDS[i] - stage > 0) {
                result = STAGE_THRESHOLDS[i];
                break;
            }
        }

        return result;
    }

    public static int getPrevious() {
        if (DiamondGame.saveDisabled) {
            return stage;
        }

        int result = STAGE_THRESHOLDS[3];

        // Returns the highest checkpoint at or below stage: stage 9 gives 7 and stage 12 gives 11.
        // For any stage from 0 the first match is at index 1 or later, so i - 1 stays in range.
        for (int i = 0; i < 4; i++) {
            if (STAGE_THRESHOLDS[i] - stage > 0) {
                result = STAGE_THRESHOLDS[i - 1];
                break;
            }
        }

        return result;
    }

    public static void rewind() {
        boolean found = false;

        // Moves stage back to its checkpoint using the same rule as getPrevious, so stage 9
        // becomes 7.
        for (int i = 0; i < 4; i++) {
            if (STAGE_THRESHOLDS[i] - stage > 0) {
                stage = STAGE_THRESHOLDS[i - 1];
                found = true;
                break;
            }
        }

        if (!found) {
            stage = STAGE_THRESHOLDS[3];
        }
    }

    public static int getDifficulty() {
        int difficulty = 3;

        // The first three stages of world 0 always use difficulty 5.
        if (world == 0 && stage < 3) {
            difficulty = 5;
        }
        else {

            // The share of the time limit used sets the base: under 0.5 gives 3, under 0.7 gives
            // 2, under 0.9 gives 1, and anything else gives 0.
            float ratio =
                (float) timeUsed
                    / LevelTable.levels[world][stage].timeLimit;

            if (ratio < 0.5) {
                difficulty = 3;
            }
            else if (ratio < 0.7) {
                difficulty = 2;
            }
            else if (ratio < 0.9) {
                difficulty = 1;
            }
            else {
                difficulty = 0;
            }

            // A large score deviation relative to the target raises the result. For example, 60 of
            // 100 time gives 2, and a deviation of 70 against 100 target points adds 1, giving 3.
            ratio = (float) Math.abs(lastDeviation)
                / LevelTable.levels[world][stage].targetPoints;

            if (ratio > 0.8) {
                difficulty += 2;
            }
            else if (ratio > 0.6) {
                difficulty++;
            }
        }

        return difficulty;
    }

    public static int getLevelIndex() {
        // Fifteen stages per world make a linear index from 0 to 89.
        return world * 15 + stage;
    }

    public static String getLevelName() {
        return GameText.CONTINENTS[world] + " " + (stage + 1) + " - "
            + GameText.REGIONS[world][stage];
    }

    public static boolean isBonusOpen() {
        return world != 0 || stage >= 8 || DiamondGame.boardReset;
    }

    public static int getTier() {
        // Tier starts at 1 and rises at level indices 14, 31 and 47, so index 35 gives 3, before
        // DiamondGame.stage is added.
        int level = getLevelIndex();
        int tier = 1;

        if (level >= 14) {
            tier++;
        }

        if (level >= 31) {
            tier++;
        }

        if (level >= 47) {
            tier++;
        }

        return tier + DiamondGame.stage;
    }

    public static boolean isAdvanced() {
        return world != 0 || stage >= 4 || stage == 1;
    }

    public static int countUnlocked() {
        int count = 0;

        for (int i = 0; i < 7; i++) {
            if (isUnlocked(i)) {
                count++;
            }
        }

        return count;
    }

    public static boolean isBonusEligible() {
        int tier = getTier();
        // Requires a tier below 4 and strictly fewer than the number of unlocked slots out of
        // seven.
        return tier < 4 && tier < countUnlocked();
    }
}
