package com.lanravik.diamonds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.IdentityHashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Boosters, hint, pause menu, offers, level popups and the tutorial, played with touches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class BoosterTest extends Player {

    @After
    public void end() {
        stop();
    }

    /** From the main menu over the map to the board of the level; every popup seen but `unseen`. */
    void openBoard(int level, int unseen) {
        start(level);
        waitForState(3);
        // The main menu's play button leads to the map.
        step("tap 540 865");
        waitForState(102);
        idle(1500);
        // Closes the map's popup.
        step("tap 1035 765");
        idle(1500);
        // Every popup is marked as seen except unseen, so only that one can show on the board.
        Arrays.fill(DiamondGame.popupShown, true);
        DiamondGame.popupShown[unseen] = false;
        // The level's start button. 101 is the board.
        step("tap 1000 1860");
        waitForState(101);
        idle(300);
        board = (GameScreen) GameEngine.canvas.screen;
    }

    /** Dialog 17 answered OK. */
    void begin() {
        assertEquals(17, GameEngine.canvas.menu.type);
        // 880 steps to the next choice and 540 takes it: here that is OK, which starts play.
        step("tap 880 " + footer());
        idle(200);
        step("tap 540 " + footer());
        assertTrue(board.playing);
    }

    /** Player's board with the key stone at (3, 3). */
    @Override
    public void layOut(int[]... cells) {
        int[][] all = new int[cells.length + 1][];
        // Every booster board keeps the key stone (type 10) at (3, 3), next to the booster target
        // at (4, 4).
        all[0] = new int[] {3, 3, 10};
        System.arraycopy(cells, 0, all, 1, cells.length);
        super.layOut(all);
    }

    /** Gems of the board before that are gone from it. */
    int gone(IdentityHashMap<GemSprite, Boolean> before) {
        // The map is keyed by identity, so a gem that only moved still counts as present, and new
        // refill gems are never counted.
        int n = before.size();
        for (GemSprite[] column : board.gems) {
            for (GemSprite gem : column) {
                n -= before.containsKey(gem) ? 1 : 0;
            }
        }
        return n;
    }

    IdentityHashMap<GemSprite, Boolean> all() {
        IdentityHashMap<GemSprite, Boolean> gems = new IdentityHashMap<GemSprite, Boolean>();
        for (GemSprite[] column : board.gems) {
            for (GemSprite gem : column) {
                gems.put(gem, true);
            }
        }
        return gems;
    }

    /** Each booster at (4, 4) next to the key stone, with a wall and a skull on the board: one type
     * (12 of type 1), all special (wall and skull, +1000), ten random, bomb (3 x 3), cross (row and
     * column), time (+30 s), reshuffle (every gem); the key stone stays. */
    @Test
    public void eachBoosterDoesWhatItsDescriptionSays() {
        openBoard(1, 0);
        begin();
        // For example, the bomb removes the 9 cells less the key stone at (3, 3), giving 8. The
        // cross removes 8 + 8 − 1 shared, giving 15. The reshuffle removes all 64 less the key,
        // the wall and the skull, giving 61.
        int[] removed = {12, 2, 10, 8, 15, 0, 61};
        for (int b = 0; b < 7; b++) {
            synchronized (board.boardLock) {
                layOut(new int[] {0, 0, 8}, new int[] {7, 6, 13});
            }
            idle(200); // The new board is found still
            synchronized (board.boardLock) {
                GemSprite key = board.gems[3][3];
                IdentityHashMap<GemSprite, Boolean> before = all();
                int score = board.score;
                int time = board.timeLeft;
                board.fire(b, 4, 4);
                assertEquals("booster " + b, removed[b], gone(before));
                assertTrue(all().containsKey(key));
                assertEquals(b == 1 ? 1000 : 0, board.score - score);
                // timeLeft is in milliseconds, so +30 s is 30000.
                assertEquals(b == 5 ? 30000 : 0, board.timeLeft - time);
            }
        }
    }

    /** Yes on the shown offer; without a store the error dialog, and No there. */
    void yesThenNo(int type) {
        assertEquals(type, GameEngine.canvas.menu.type);
        step("tap 540 " + footer());
        idle(100);
        assertEquals(-2, GameEngine.canvas.menu.type);
        step("tap 880 " + footer());
        idle(200);
        step("tap 540 " + footer());
        assertFalse(describe(), GameEngine.canvas.isMenuShown());
    }

    /** Level 8: tap, double tap in, tap out; a full backpack offers 3 and a locked booster 5, nothing
     * granted; OK, then the bomb charged by a match detonates on a cell tapped twice. */
    @Test
    public void chosenBombChargesAndDetonates() {
        openBoard(8, 0);
        // Level 8 opens with the booster choice.
        assertTrue(board.choosing);
        step("tap 354 692"); // RANDOM: its description
        assertTrue(board.pack.isEmpty());
        step("tap 354 692");
        assertEquals(Arrays.asList(2), board.pack);
        // A tap on a booster that is in the pack takes it out.
        step("tap 354 692");
        // A double tap puts the bomb (3) in, and the pack is then full.
        step("tap 482 692");
        step("tap 482 692");
        step("tap 354 692");
        step("tap 354 692");
        yesThenNo(3);
        step("tap 98 692"); // ONE TYPE, locked
        yesThenNo(5);
        // Nothing is bought, so booster 0 stays locked.
        assertFalse(LevelProgress.isUnlocked(0));
        assertEquals(Arrays.asList(3), board.pack);
        step("tap 540 1220"); // OK
        idle(300);
        begin();
        synchronized (board.boardLock) {
            layOut(new int[] {0, 6, 6}, new int[] {1, 6, 6}, new int[] {2, 7, 6}); // A second move
            // This is three short of full, so the three gems of the next match fill it.
            board.charge[3] = GameScreen.CHARGE - 3;
        }
        step(drag(7, 1, 7, 0));
        idle(1500);
        assertEquals(GameScreen.CHARGE, board.charge[3]);
        // The bomb's button arms it.
        step("tap 98 1493");
        assertEquals(3, board.armed);
        GemSprite aimed = board.gems[4][4];
        // The first tap on (4, 4) only aims. The second tap on the same cell fires.
        step("tap 596 1016");
        assertTrue(all().containsKey(aimed));
        step("tap 596 1016");
        assertFalse(all().containsKey(aimed));
        // Firing empties the charge and disarms the booster (-1).
        assertEquals(0, board.charge[3]);
        assertEquals(-1, board.armed);
    }

    /** Level 6 holds the bomb without a choice. The hint not bought offers 0, an uncharged booster 19:
     * without a store nothing is given; a granted charge gives 20; no move left offers 26. */
    @Test
    public void offersAskForTheirItems() {
        openBoard(6, 0);
        // Level 6 skips the choice, since the bomb is already in the pack.
        assertFalse(board.choosing);
        begin();
        assertEquals(Arrays.asList(3), board.pack);
        // The hint button. The hint is not bought, so it offers dialog 0.
        step("tap 570 105");
        yesThenNo(0);
        // musicEnabled is still false, so the hint remains unbought.
        assertFalse(DiamondGame.musicEnabled);
        step("tap 98 1493");
        yesThenNo(19);
        assertEquals(0, board.charge[3]);
        assertTrue(board.playing);
        // {7, true} is the message of a granted charge. It fills the bomb and shows dialog 20.
        game.dispatch(new Object[] {Integer.valueOf(7), Boolean.TRUE});
        idle(100);
        assertEquals(20, GameEngine.canvas.menu.type);
        assertEquals(GameScreen.CHARGE, board.charge[3]);
        step("tap 540 " + footer());
        synchronized (board.boardLock) {
            // This layout leaves no move, and the redraw below finds that and offers dialog 26.
            layOut(new int[] {5, 0, 0}, new int[] {6, 0, 1}, new int[] {7, 1, 0});
            board.redrawPending = true;
        }
        idle(300);
        assertEquals(26, GameEngine.canvas.menu.type);
    }

    /** The hint, once bought, sparkles on a gem of a move. Pause: Tasks shows the task list, its OK
     * comes back, Continue plays on, Main menu leaves. */
    @Test
    public void hintAndPauseMenu() throws Exception {
        openBoard(1, 0);
        begin();
        // musicEnabled set to true counts as the hint being bought, so the tap below shows the
        // hint without an offer.
        DiamondGame.musicEnabled = true;
        step("tap 570 105");
        assertFalse(GameEngine.canvas.isMenuShown());
        // hintUntil is private. A positive value marks the gem of the hinted move.
        java.lang.reflect.Field hint = GemSprite.class.getDeclaredField("hintUntil");
        hint.setAccessible(true);
        assertTrue(hint.getLong(board.gems[board.move[0]][board.move[1]]) > 0);
        step("tap 890 105");
        assertEquals(GameScreen.PAUSE_MENU, GameEngine.canvas.menu.type);
        // Two steps to the right reach Tasks.
        step("tap 880 " + footer());
        idle(200);
        step("tap 880 " + footer());
        idle(200);
        step("tap 540 " + footer());
        assertEquals(GameScreen.TASK_LIST, GameEngine.canvas.menu.type);
        step("tap 540 " + footer());
        assertEquals(GameScreen.PAUSE_MENU, GameEngine.canvas.menu.type);
        step("tap 540 " + footer());
        assertFalse(GameEngine.canvas.isMenuShown());
        assertTrue(board.playing);
        step("tap 890 105");
        step("tap 200 " + footer()); // Back around to Main menu
        idle(200);
        step("tap 540 " + footer());
        waitForState(3);
        assertEquals(3, game.state);
    }

    /** Level 0 is the tutorial of popup 1: a waiting page turns to "Wrong!" on another move and on
     * with the asked one (10 pts); closed, it is seen for good and dialog 17 follows. */
    @Test
    public void tutorialWaitsForTheAskedMove() {
        // Popup 1 is left unseen, so level 0 opens its tutorial.
        openBoard(0, 1);
        idle(1000);
        Mascot popup = board.popup;
        assertEquals(1, popup.stage);
        for (int i = 0; i < 2; i++) {
            step("tap 700 1400"); // The whole page
            step("tap 1035 1730"); // Next
        }
        // Page 2 waits for the asked move.
        step("tap 700 1400");
        assertEquals(2, popup.currentPage);
        // Any other move turns the page to 3, "Wrong!".
        step(drag(5, 0, 5, 1));
        assertEquals(3, popup.currentPage);
        // The asked move swaps (1, 2) with (2, 2), scoring 10 and turning to page 4.
        step(drag(1, 2, 2, 2));
        idle(1500);
        assertEquals(4, popup.currentPage);
        assertEquals(10, board.score);
        step("tap 1035 765"); // Close
        idle(1500);
        assertTrue(DiamondGame.popupShown[1]);
        assertNull(board.popup);
        assertEquals(17, GameEngine.canvas.menu.type);
    }
}
