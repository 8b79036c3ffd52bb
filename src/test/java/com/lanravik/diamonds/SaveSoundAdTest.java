package com.lanravik.diamonds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The record kept over a restart, the board's sounds under the Sound flag, the interstitial after a level. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SaveSoundAdTest {
    /**
     * This BoardTest is used for its helpers, not run as a test here; end stops its game.
     */
    final BoardTest p = new BoardTest();

    @After
    public void end() {
        p.stop();
    }

    /** Plays the level as BoardTest.keyStoneEndsTheLevel does, to dialog 28 after the reveal. */
    void finish(int level) {
        p.playLevel(level);
        // Every popup is marked seen, so none stops the way to dialog 28.
        Arrays.fill(DiamondGame.popupShown, true);
        // The score is set at the level's target, so the removal after layOut ends the level.
        p.board.score = LevelTable.levels[0][level].targetPoints;
        p.layOut(new int[] {0, 4, 10}, new int[] {0, 5, 5}, new int[] {0, 6, 5}, new int[] {0, 7, 5});
        p.board.needsRefresh = true;
        assertEquals(15, p.waitForMenu());
        p.step("tap 540 " + p.footer());
        p.waitForState(103);
        assertEquals(1, p.waitForMenu());
        p.step("tap 540 " + p.footer());
        assertEquals(28, GameEngine.canvas.menu.type);
    }

    /** Level 2 done brings the checkpoint level 3; a restart's map shows it. */
    @Test
    public void progressSurvivesARestart() {
        finish(2);
        p.step("tap 540 " + p.footer());
        p.waitForState(102);
        p.start(-1);
        p.waitForState(3);
        p.step("tap 540 865");
        p.waitForState(102);
        assertEquals(3, LevelProgress.getLevelIndex());
        assertTrue(DiamondGame.popupShown[1]);
    }

    /** Whether a sound has played since the sounds were loaded. */
    boolean soundPlayed() {
        // This gives the match time to finish and its sound time to start.
        p.idle(1500);
        boolean played = false;
        // players is read by reflection. A player counts as played once its MediaPlayer has left
        // PREPARED.
        for (GameCallbacks player : (GameCallbacks[]) StartTest.field(p.game.sounds, "players")) {
            played |= shadowOf(((WavPlayer) player).mediaPlayer).getState() != ShadowMediaPlayer.State.PREPARED;
        }
        return played;
    }

    /** With Sound off a match is silent, with Sound on it plays; the flag is kept over a restart. */
    @Test
    public void soundFlagRulesTheBoardAndIsKept() {
        p.playLevel(1);
        p.layOut(new int[] {0, 7, 5}, new int[] {1, 7, 5}, new int[] {2, 6, 5});
        p.step(p.drag(2, 6, 2, 7));
        assertFalse(soundPlayed());
        p.game.toggleSound(); // The main menu's Sound
        p.layOut(new int[] {0, 7, 5}, new int[] {1, 7, 5}, new int[] {2, 6, 5});
        p.step(p.drag(2, 6, 2, 7));
        assertTrue(soundPlayed());
        p.start(-1);
        p.waitForState(3);
        assertTrue(DiamondGame.isSoundOn());
        // The label names what a tap does: "Sound off" shows while sound is on.
        assertEquals("Sound off", GameText.MAIN_MENU_LABELS[2]);
    }

    /** Back to the map after a level the interstitial opens and closes, and the map goes on. */
    @Test
    public void interstitialAfterALevel() {
        finish(1);
        p.step("tap 880 " + p.footer());
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // This catches the line InterstitialAd prints on show; finally puts System.out back even
        // if the tap throws.
        System.setOut(new PrintStream(seen, true));
        try {
            p.step("tap 540 " + p.footer()); // Later
        } finally {
            System.setOut(out);
        }
        assertTrue(seen.toString().contains("opened, now closed"));
        p.waitForState(102);
        assertEquals(21, p.waitForMenu());
    }

    /** A record that fails to read is deleted: the intro asks again, and the next start writes it afresh. */
    @Test
    public void unreadableRecordIsDeleted() {
        p.start(1);
        p.waitForState(3);
        p.stop();
        // Deleting this one entry leaves the record unreadable.
        RecordStore.preferences.edit().remove("DIA2MYD.1").commit();
        p.start(-1);
        p.waitForState(3);
        // The unreadable record was deleted, and the intro (menu 1) shows again.
        assertEquals(0, RecordStore.countRecords("DIA2MYD"));
        assertEquals(1, GameEngine.canvas.menu.type);
        p.start(-1);
        p.waitForState(3);
        assertEquals(1, RecordStore.countRecords("DIA2MYD"));
    }
}
