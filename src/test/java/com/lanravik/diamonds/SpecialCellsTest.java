package com.lanravik.diamonds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Exploding stones, the special cells, the multiplier, the tasks and the stars. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SpecialCellsTest extends Player {
    @After
    public void end() {
        stop();
    }

    static int[] at(int col, int row, int type) {
        return new int[] {col, row, type};
    }

    /** Turns the gem of the cell into an overlay type (liana, sick, ice) over it. */
    GemSprite cover(int col, int row, int type) {
        GemSprite g = board.gems[col][row];
        // savedType keeps the gem under the overlay; healing and thawing restore it.
        g.savedType = g.type;
        g.type = type;
        return g;
    }

    int count(int type) {
        int n = 0;
        for (GemSprite[] column : board.gems) {
            for (GemSprite gem : column) {
                n += gem.type == type ? 1 : 0;
            }
        }
        return n;
    }

    /** One removal step with its points from a still start. */
    void remove() {
        // Chain and score are zeroed so each check sees one step's points alone.
        board.chain = 0;
        board.score = 0;
        assertTrue(board.removeMatches(0));
    }

    /** 4 in a row leave a fire stone, 5 an electric one; a matched stone detonates its square
     * (radius 1 or 2), 10 points a cell; walls, rocks and skulls (1000 points) in it go, a liana
     * loses a charge, a sick gem heals; a removal next to ice thaws it; walls and holes stay while gems fall past; a rock
     * falls out of the bottom row. */
    @Test
    public void removalRules() {
        playLevel(1);
        // The lock keeps the game thread off the board while the test calls removeMatches itself.
        synchronized (board.boardLock) {
            board.playing = false;
            layOut(at(0, 7, 5), at(1, 7, 5), at(2, 7, 5), at(3, 7, 5));
            remove();
            // Effect 1 is the fire stone, left at the third cell of the four.
            assertEquals(1, board.gems[2][7].effect);
            assertEquals(5, board.gems[2][7].type);
            layOut(at(0, 7, 5), at(1, 7, 5), at(2, 7, 5), at(3, 7, 5), at(4, 7, 5));
            remove();
            assertEquals(2, board.gems[2][7].effect);
            assertEquals(2, board.stonesMade);

            layOut(at(1, 4, 5), at(2, 4, 5), at(3, 4, 5), at(1, 3, 8), at(3, 5, 9));
            board.gems[2][4].effect = 1;
            GemSprite above = board.gems[2][2];
            // The ice at (0,4) sits next to the match at (1..3,4), so the removal thaws it.
            GemSprite ice = cover(0, 4, 14);
            GemSprite liana = cover(1, 5, 11);
            // With charge 2, one hit leaves it a liana with a charge of 1.
            liana.boosterCharge = 2;
            GemSprite sick = cover(3, 3, 12);
            remove();
            assertEquals(10 + 40, board.score); // Two gems, the wall and the rock
            // The fire stone at (2,4) clears rows 3 to 5 of column 2, so the gem at row 2 falls to
            // row 5.
            assertSame(above, board.gems[2][5]);
            assertEquals(1, board.wallsDestroyed);
            assertEquals(0, count(8) + count(9));
            assertEquals(11, liana.type);
            assertEquals(1, liana.boosterCharge);
            assertEquals(sick.savedType, sick.type);
            assertEquals(ice.savedType, ice.type);

            layOut(at(2, 4, 5), at(3, 4, 5), at(4, 4, 5));
            board.gems[3][4].effect = 2;
            remove();
            assertEquals(10 + 220, board.score);

            layOut(at(1, 6, 5), at(2, 6, 5), at(3, 6, 5), at(3, 5, 13));
            board.gems[2][6].effect = 1;
            remove();
            assertEquals(10 + 60 + 1000, board.score); // A skull blown up
            assertEquals(1, board.skullsDestroyed);

            layOut(at(1, 5, 5), at(2, 5, 5), at(3, 5, 5), at(2, 3, 8), at(3, 3, 15),
                    at(5, 6, 9), at(4, 7, 5), at(5, 7, 5), at(6, 7, 5));
            GemSprite wall = board.gems[2][3];
            GemSprite overWall = board.gems[2][2];
            GemSprite hole = board.gems[3][3];
            GemSprite overHole = board.gems[3][2];
            remove();
            assertSame(wall, board.gems[2][3]);
            // The match cleared row 5. The wall at row 3 and the hole stay, and the gems above
            // them drop past to row 4.
            assertSame(overWall, board.gems[2][4]);
            assertSame(hole, board.gems[3][3]);
            assertSame(overHole, board.gems[3][4]);
            // The rock from (5,6) fell into the bottom row when the match under it at row 7 went;
            // the next step drops it out.
            assertEquals(9, board.gems[5][7].type);
            assertTrue(board.removeMatches(0));
            assertEquals(0, count(9));
        }
    }

    /** A sick gem infects a neighbour every few seconds; with none healthy left, dialog 9, and
     * without the antidote the level is lost. */
    @Test
    public void sicknessSpreads() {
        playLevel(1);
        synchronized (board.boardLock) {
            layOut();
            board.gems[0][0].beginSpecial();
            // 0 makes the next spread due at once instead of after a few seconds.
            board.nextSpread = 0;
        }
        idle(300);
        assertEquals(2, count(12));
        assertTrue(board.gems[1][0].type == 12 || board.gems[0][1].type == 12);
        synchronized (board.boardLock) {
            for (int i = 1; i < 64; i++) {
                // i / 8 is the column and i % 8 the row, so every cell except (0,0), which is
                // already sick, turns sick.
                board.gems[i / 8][i % 8].beginSpecial();
            }
            board.gems[0][1].endSpecialPending();
            board.nextSpread = 0;
        }
        assertEquals(9, waitForMenu());
        step("tap 880 " + footer());
        step("tap 540 " + footer()); // No
        assertEquals(18, waitForMenu());
    }

    /** On level 10 a skull slid to the bottom falls out with 1000 points, which meets "Get 700 pts
     * in one move."; a match next to a skull gives dialog 13, and without the pathologist the level
     * is lost. */
    @Test
    public void skull() {
        playLevel(10);
        assertArrayEquals(new String[] {"Earn 500 pts.", "Remove 13 stones", "Get 700 pts in one move."}, GameScreen.taskTexts);
        layOut(at(2, 6, 5), at(3, 6, 5), at(4, 7, 5), at(4, 6, 13));
        step(drag(4, 6, 4, 7));
        idle(1500);
        assertEquals(1, board.skullsDown);
        // This is the skull's 1000 plus 10 for the three-gem match.
        assertTrue(board.score >= 1010);
        assertTrue(GameScreen.taskDone[2]);
        assertFalse(GameEngine.canvas.isMenuShown());

        layOut(at(2, 4, 5), at(3, 4, 5), at(4, 5, 5), at(4, 3, 13));
        step(drag(4, 5, 4, 4));
        assertEquals(13, waitForMenu());
        step("tap 880 " + footer());
        step("tap 540 " + footer()); // No
        assertEquals(18, waitForMenu());
    }

    /** A move soon after the last one doubles its points; after a pause the multiplier is 1 again. */
    @Test
    public void multiplier() {
        playLevel(1);
        int[] scores = new int[3];
        for (int i = 0; i < 3; i++) {
            layOut(at(0, 7, 5), at(1, 7, 5), at(2, 6, 5));
            scores[i] = board.score;
            step(drag(2, 6, 2, 7));
            // The second move comes 1200 ms after the first and doubles, so scores[2] - scores[1]
            // is at least 2 x 10. The 3200 ms pause after it puts the third move back at 1.
            idle(i == 1 ? 3200 : 1200);
            assertEquals(i == 1 ? 2 : 1, board.multiplier);
        }
        assertTrue(scores[2] - scores[1] >= 20);
    }

    /** Level 11's tasks: its points and a row of 5, checked as met; dialog 16 when both are done. */
    @Test
    public void tasksAreChecked() {
        playLevel(11);
        assertArrayEquals(new String[] {"Earn 520 pts.", "Create a row made of 5 diamonds"}, GameScreen.taskTexts);
        layOut(at(0, 7, 5), at(1, 7, 5), at(3, 7, 5), at(4, 7, 5), at(2, 6, 5));
        step(drag(2, 6, 2, 7));
        idle(1500);
        assertArrayEquals(new boolean[] {false, true}, GameScreen.taskDone);
        assertFalse(GameEngine.canvas.isMenuShown());
        // 510 plus the next match's 10 meets "Earn 520 pts.".
        board.score = 510;
        layOut(at(0, 7, 5), at(1, 7, 5), at(2, 6, 5));
        step(drag(2, 6, 2, 7));
        assertEquals(16, waitForMenu());
    }

    /** The stars of dialog 1: fewer for more of the level's time used, more for points over its target. */
    @Test
    public void stars() {
        LevelProgress.world = 1;
        LevelProgress.stage = 0;
        LevelTable.Level level = LevelTable.levels[1][0];
        // Using 60% of the time with no extra points gives 2 stars; points 70% over the target add
        // one.
        LevelProgress.timeUsed = level.timeLimit * 6 / 10;
        LevelProgress.lastDeviation = 0;
        assertEquals(2, LevelProgress.getDifficulty());
        LevelProgress.lastDeviation = level.targetPoints * 7 / 10;
        assertEquals(3, LevelProgress.getDifficulty());
    }
}
