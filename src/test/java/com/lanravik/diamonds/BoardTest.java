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
    @After
    public void end() {
        stop();
    }

    /** Go! shows a full board; a matching swap scores and refills; one that makes no match goes back. */
    @Test
    public void swapsOnTheBoard() {
        playLevel(1);
        for (GemSprite[] column : board.gems) {
            for (GemSprite gem : column) {
                // A fresh board holds only the plain types 0 to 5.
                assertTrue(gem.type >= 0 && gem.type < 6);
            }
        }
        // Go! deals a board with no match standing and at least one move.
        assertTrue(board.findMatches().isEmpty());
        assertTrue(board.hasMove());

        // Cells are {column, row, type}, and gems fall toward higher rows. Moving (2, 6) down
        // completes row 7 of type 5 at columns 0 to 2.
        layOut(new int[] {0, 7, 5}, new int[] {1, 7, 5}, new int[] {2, 6, 5});
        GemSprite a = board.gems[0][6];
        step(drag(2, 6, 2, 7));
        idle(1500);
        // "At least", because the refill may cascade into further scoring.
        assertTrue(board.score >= 10);
        assertSame(a, board.gems[0][7]); // The gem above fell into the removed one's cell
        assertTrue(board.findMatches().isEmpty());
        for (GemSprite[] column : board.gems) {
            for (GemSprite gem : column) {
                assertNotNull(gem);
            }
        }

        int score = board.score;
        // This layout holds no match, so the swap below cannot score and must go back.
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
            // The lock is held and play is stopped, so only the test's own removeMatches calls
            // resolve matches.
            board.playing = false;
            layOut(new int[] {0, 7, 5}, new int[] {1, 7, 5});
            // Two alike make no match, so nothing is removed.
            assertFalse(board.removeMatches(0));

            // A column of 4: the gem above it falls by three (an exploding stone stays).
            layOut(new int[] {6, 2, 5}, new int[] {6, 3, 5}, new int[] {6, 4, 5}, new int[] {6, 5, 5});
            GemSprite above = board.gems[6][1];
            assertTrue(board.removeMatches(0));
            // Four in a column score 10 for three plus 10 for the fourth, giving 20.
            assertEquals(20, board.score);
            assertSame(above, board.gems[6][4]);

            // A row of 3 whose fall makes another row: 10, then 2 x 10.
            board.score = 0;
            // chain is reset too, or the first step would already count as a cascade.
            board.chain = 0;
            // Once row 7's 5s go, the 6 at (2, 6) falls to (2, 7), next to the 6s at columns 3 and
            // 4.
            layOut(new int[] {0, 7, 5}, new int[] {1, 7, 5}, new int[] {2, 7, 5},
                    new int[] {2, 6, 6}, new int[] {3, 7, 6}, new int[] {4, 7, 6});
            assertTrue(board.removeMatches(0));
            assertEquals(10, board.score);
            assertTrue(board.removeMatches(0));
            // The second step counts twice: 10 + 2 × 10 = 30.
            assertEquals(30, board.score);
        }
    }

    /** Time out: dialog 7; without a store the error dialog, No, dialog 18, and the map at the checkpoint. */
    @Test
    public void timeOutGoesBackToTheCheckpoint() {
        playLevel(1);
        // timeLeft is in milliseconds, so the 300 ms idle runs the clock out.
        board.timeLeft = 50;
        idle(300);
        assertEquals(7, GameEngine.canvas.menu.type);
        step("tap 540 " + footer()); // Yes: buy time
        idle(100);
        // -2 is the error dialog, shown because there is no store.
        assertEquals(-2, GameEngine.canvas.menu.type);
        // A tap at 880 steps to the next choice, and a tap at 540 takes the one shown.
        step("tap 880 " + footer());
        step("tap 540 " + footer()); // No
        idle(100);
        assertEquals(18, GameEngine.canvas.menu.type);
        step("tap 880 " + footer()); // From "Complete" to "No"
        idle(200);
        step("tap 540 " + footer());
        // 102 is the map.
        waitForState(102);
        // Timing out sends progress back to stage 0, the checkpoint.
        assertEquals(0, LevelProgress.stage);
    }

    /** The points bring the key stone; when it lands: dialog 15, the reveal, dialogs 1 and 28 (the
     * store page), and the map of the next level with the save dialog 21. */
    @Test
    public void keyStoneEndsTheLevel() {
        playLevel(1);
        Arrays.fill(DiamondGame.popupShown, true); // No mascot popups in the reveal
        // This is 10 short of the level's target, so the three-match below reaches it.
        board.score = LevelTable.levels[0][1].targetPoints - 10;
        layOut(new int[] {0, 7, 5}, new int[] {1, 7, 5}, new int[] {2, 6, 5});
        step(drag(2, 6, 2, 7));
        idle(1500);
        int keys = 0;
        for (GemSprite[] column : board.gems) {
            for (GemSprite gem : column) {
                // Type 10 is the key stone.
                keys += gem.type == 10 ? 1 : 0;
            }
        }
        assertEquals(1, keys);
        // The key stone has appeared but not landed, so no dialog shows yet.
        assertFalse(GameEngine.canvas.isMenuShown());

        land();
        assertEquals(1, waitForMenu());
        step("tap 540 " + footer());
        assertEquals(28, GameEngine.canvas.menu.type);
        step("tap 540 " + footer());
        // Dialog 28 opens the game's store page through a market URI.
        assertEquals("market://details?id=com.lanravik.diamonds", shadowOf(activity).getNextStartedActivity().getDataString());
        waitForState(102);
        assertEquals(21, waitForMenu());
        // The map now stands at the next level.
        assertEquals(2, LevelProgress.getLevelIndex());
    }

    /** Lays the key stone over a column that goes at once: it lands, dialog 15, OK, the reveal. */
    void land() {
        // The key stone at (0, 4) sits on three 5s that match at once, so it drops to the bottom
        // and lands.
        layOut(new int[] {0, 4, 10}, new int[] {0, 5, 5}, new int[] {0, 6, 5}, new int[] {0, 7, 5});
        board.needsRefresh = true;
        assertEquals(15, waitForMenu());
        step("tap 540 " + footer());
        // 103 is the reveal.
        waitForState(103);
        assertEquals(103, game.state);
    }

    /** After the last level its popup, the stars, and the main menu. */
    @Test
    public void lastLevelEndsInTheMainMenu() {
        playLevel(89);
        land();
        for (int i = 0; i < 30 && !GameEngine.canvas.isMenuShown(); i++) {
            idle(1000);
            step("tap 1035 765"); // Closes popup 31 (all levels done) once it shows
        }
        assertEquals(1, waitForMenu());
        step("tap 540 " + footer());
        step("tap 540 " + footer()); // Dialog 28
        // 3 is the main menu.
        waitForState(3);
        assertEquals(3, game.state);
    }

    /** A board with no move asks dialog 11, whose No fails the level; a swap that makes no match
     * fails level 18 at once. Both go back to the map by dialog 18. */
    @Test
    public void levelsFail() {
        playLevel(1);
        layOut(new int[] {7, 1, 0});
        // On the redraw the board finds no move and asks dialog 11.
        board.redrawPending = true;
        assertEquals(11, waitForMenu());
        step("tap 880 " + footer());
        step("tap 540 " + footer()); // No
        assertEquals(18, waitForMenu());
        step("tap 880 " + footer()); // From "Complete" to "No"
        idle(200);
        step("tap 540 " + footer());
        waitForState(102);
        // The first game is ended before level 18 is started in the same test.
        stop();

        playLevel(18);
        layOut();
        step(drag(3, 0, 4, 0));
        assertEquals(18, waitForMenu());
    }
}
