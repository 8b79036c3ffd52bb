package com.lanravik.diamonds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The board of a level, played from the map with touches, and its match rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class BoardTest extends Player {
    GameScreen board;

    @After
    public void end() {
        stop();
    }

    /** From the main menu over the map to the running board of the level; dialog 17 answered OK. */
    void playLevel(int level) {
        start(level);
        waitForState(3);
        step("tap 540 865");
        waitForState(102);
        idle(1500);
        step("tap 1035 765"); // The map's first-visit mascot
        idle(1500);
        Arrays.fill(DiamondGame.boosterUnlocked, true); // No level popups
        step("tap 1000 1860"); // Go!
        waitForState(101);
        idle(300);
        assertEquals(17, GameEngine.canvas.menu.type);
        step("tap 880 " + footer()); // From "Complete" to "OK"
        idle(200); // The option slides in
        step("tap 540 " + footer());
        board = (GameScreen) GameEngine.canvas.screen;
        assertTrue(board.playing);
    }

    /** A board with no two neighbours alike, of types 0..4, but for one move at the top right; then
     * the given cells, {col, row, type}. */
    void layOut(int[]... cells) {
        synchronized (board.boardLock) {
            for (int c = 0; c < 8; c++) {
                for (int r = 0; r < 8; r++) {
                    board.gems[c][r] = new GemSprite((c + 3 * r) % 5, c, r);
                }
            }
            board.gems[5][0] = new GemSprite(6, 5, 0);
            board.gems[6][0] = new GemSprite(6, 6, 0);
            board.gems[7][1] = new GemSprite(6, 7, 1);
            for (int[] cell : cells) {
                board.gems[cell[0]][cell[1]] = new GemSprite(cell[2], cell[0], cell[1]);
            }
        }
    }

    String drag(int c1, int r1, int c2, int r2) {
        return "drag " + (148 + 112 * c1) + " " + (564 + 113 * r1) + " " + (148 + 112 * c2) + " " + (564 + 113 * r2);
    }

    /** Go! shows a full board; a matching swap scores and refills; one that makes no match goes back. */
    @Test
    public void swapsOnTheBoard() {
        playLevel(1);
        for (GemSprite[] column : board.gems) {
            for (GemSprite gem : column) {
                assertTrue(gem.type >= 0 && gem.type < 6);
            }
        }
        assertTrue(board.findMatches().isEmpty());
        assertTrue(board.hasMove());

        layOut(new int[] {0, 7, 5}, new int[] {1, 7, 5}, new int[] {2, 6, 5});
        GemSprite a = board.gems[0][6];
        step(drag(2, 6, 2, 7));
        idle(1500);
        assertTrue(board.score >= 10);
        assertSame(a, board.gems[0][7]); // The gem above fell into the removed one's cell
        assertTrue(board.findMatches().isEmpty());
        for (GemSprite[] column : board.gems) {
            for (GemSprite gem : column) {
                assertNotNull(gem);
            }
        }

        int score = board.score;
        layOut();
        GemSprite left = board.gems[3][0];
        GemSprite right = board.gems[4][0];
        assertTrue(board.playing);
        step(drag(3, 0, 4, 0));
        idle(800);
        assertSame(left, board.gems[3][0]);
        assertSame(right, board.gems[4][0]);
        assertEquals(score, board.score);
    }

    /** Rows and columns of 3 or more score 10 for three and 10 for each further gem, a cascade
     * step counts twice; two gems alike make no match. */
    @Test
    public void matchRules() {
        playLevel(0);
        synchronized (board.boardLock) {
            board.playing = false;
            layOut(new int[] {0, 7, 5}, new int[] {1, 7, 5});
            assertFalse(board.removeMatches(0));

            // A column of 4: the gem above it falls by four.
            layOut(new int[] {6, 2, 5}, new int[] {6, 3, 5}, new int[] {6, 4, 5}, new int[] {6, 5, 5});
            GemSprite above = board.gems[6][1];
            assertTrue(board.removeMatches(0));
            assertEquals(20, board.score);
            assertSame(above, board.gems[6][5]);

            // A row of 3 whose fall makes another row: 10, then 2 x 10.
            board.score = 0;
            board.chain = 0;
            layOut(new int[] {0, 7, 5}, new int[] {1, 7, 5}, new int[] {2, 7, 5},
                    new int[] {2, 6, 6}, new int[] {3, 7, 6}, new int[] {4, 7, 6});
            assertTrue(board.removeMatches(0));
            assertEquals(10, board.score);
            assertTrue(board.removeMatches(0));
            assertEquals(30, board.score);
        }
    }

    /** Time out: dialog 7; without a store the error dialog, No, dialog 18, and the map at the checkpoint. */
    @Test
    public void timeOutGoesBackToTheCheckpoint() {
        playLevel(1);
        board.timeLeft = 50;
        idle(300);
        assertEquals(7, GameEngine.canvas.menu.type);
        step("tap 540 " + footer()); // Yes: buy time
        idle(100);
        assertEquals(-2, GameEngine.canvas.menu.type);
        step("tap 880 " + footer());
        step("tap 540 " + footer()); // No
        idle(100);
        assertEquals(18, GameEngine.canvas.menu.type);
        step("tap 880 " + footer()); // From "Complete" to "No"
        idle(200);
        step("tap 540 " + footer());
        waitForState(102);
        assertEquals(0, LevelProgress.stage);
    }

    /** Runs until a menu is shown, at most 10 s, and gives its type. */
    int waitForMenu() {
        for (int i = 0; i < 100 && !GameEngine.canvas.isMenuShown(); i++) {
            idle(100);
        }
        return GameEngine.canvas.menu.type;
    }

    /** The points bring the key stone; when it lands: dialog 15, the reveal, dialogs 1 and 28 (the
     * store page), and the map of the next level with the save dialog 21. */
    @Test
    public void keyStoneEndsTheLevel() {
        playLevel(1);
        Arrays.fill(DiamondGame.boosterUnlocked, true); // No mascot popups in the reveal
        board.score = LevelTable.levels[0][1].difficulty - 10;
        layOut(new int[] {0, 7, 5}, new int[] {1, 7, 5}, new int[] {2, 6, 5});
        step(drag(2, 6, 2, 7));
        idle(1500);
        int keys = 0;
        for (GemSprite[] column : board.gems) {
            for (GemSprite gem : column) {
                keys += gem.type == 10 ? 1 : 0;
            }
        }
        assertEquals(1, keys);
        assertFalse(GameEngine.canvas.isMenuShown());

        // Under the stone, a column that goes at once.
        layOut(new int[] {0, 0, 10}, new int[] {0, 1, 5}, new int[] {0, 2, 5}, new int[] {0, 3, 5},
                new int[] {0, 4, 5}, new int[] {0, 5, 5}, new int[] {0, 6, 5}, new int[] {0, 7, 5});
        board.needsRefresh = true;
        assertEquals(15, waitForMenu());
        step("tap 540 " + footer());
        waitForState(103);
        assertEquals(103, game.state);
        assertEquals(1, waitForMenu());
        step("tap 540 " + footer());
        assertEquals(28, GameEngine.canvas.menu.type);
        step("tap 540 " + footer());
        assertEquals("market://details?id=com.lanravik.diamonds", shadowOf(activity).getNextStartedActivity().getDataString());
        waitForState(102);
        assertEquals(21, waitForMenu());
        assertEquals(2, LevelProgress.getLevelIndex());
    }
}
