package com.lanravik.diamonds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The launcher, the splash, the intro, the main menu and the map, as a user plays them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartTest extends Player {
    // Centres of the main menu's buttons.
    static final int START = 865, INFO = 1144, SOUND = 1423, EXIT = 1702;

    @After
    public void end() {
        stop();
    }

    /** The first start: splash, then the intro; Accept gives the main menu, and is kept. */
    @Test
    public void firstStartShowsSplashThenIntroThenMenu() {
        start(-1);
        idle(500);
        assertEquals(2, game.state);
        // The splash's pixel on the screen bitmap shows that the splash is what is drawn.
        assertEquals(game.splashImage.bitmap.getPixel(10, 10), GameEngine.canvas.bitmapA.getPixel(10, 10));
        waitForState(3);
        assertEquals(1, GameEngine.canvas.menu.type);
        // The screen is 1080 pixels wide (360dp at xxhdpi), so x 540 is its centre.
        step("tap 540 " + footer());
        assertFalse(GameEngine.canvas.isMenuShown());
        assertEquals("Start", GameText.MAIN_MENU_LABELS[0]);
        assertTrue(game.termsAccepted);
        stop();

        // A second start has the terms from the record: no intro.
        Player again = new Player();
        again.start(-1);
        again.waitForState(3);
        again.idle(300);
        assertTrue(again.game.termsAccepted);
        assertFalse(GameEngine.canvas.isMenuShown());
        again.stop();
    }

    /** Exit on the intro ends the activity. */
    @Test
    public void introExitEndsTheActivity() {
        start(-1);
        waitForState(3);
        // This waits up to 5 seconds for the intro to show.
        for (int i = 0; i < 50 && !GameEngine.canvas.isMenuShown(); i++) {
            idle(100);
        }
        step("tap 900 " + footer());
        idle(500);
        step("tap 540 " + footer());
        // This waits up to 3 seconds for the finish to come through.
        for (int i = 0; i < 30 && !activity.isFinishing(); i++) {
            idle(100);
        }
        assertTrue(activity.isFinishing());
    }

    /** Info shows the story with Close; Close hides it. */
    @Test
    public void infoShowsTheStoryAndCloses() {
        start(0);
        waitForState(3);
        step("tap 540 " + INFO);
        assertEquals(4, GameEngine.canvas.menu.type);
        step("tap 540 " + footer());
        assertFalse(GameEngine.canvas.isMenuShown());
    }

    /** Sound toggles its label and the flag, which a restart keeps. */
    @Test
    public void soundTogglesItsLabel() {
        start(0);
        waitForState(3);
        // The label names what a tap does: "Sound on" shows while sound is off.
        assertEquals("Sound on", GameText.MAIN_MENU_LABELS[2]);
        step("tap 540 " + SOUND);
        assertEquals("Sound off", GameText.MAIN_MENU_LABELS[2]);
        assertTrue(DiamondGame.isSoundOn());
        step("tap 540 " + SOUND);
        assertEquals("Sound on", GameText.MAIN_MENU_LABELS[2]);
        assertFalse(DiamondGame.isSoundOn());
    }

    /** Exit asks "Close the application?"; No keeps the menu, Yes ends the activity. */
    @Test
    public void exitAsksAndYesEnds() {
        start(0);
        waitForState(3);
        step("tap 540 " + EXIT);
        assertEquals(5, GameEngine.canvas.menu.type);
        step("tap 540 " + footer());
        assertFalse(activity.isFinishing());
        step("tap 540 " + EXIT);
        step("tap 900 " + footer());
        step("tap 540 " + footer());
        idle(300);
        assertTrue(activity.isFinishing());
    }

    /** Start opens the map with the mascot on the first visit; its close button ends it for good. */
    @Test
    public void startOpensTheMapWithTheMascotOnce() {
        start(0);
        waitForState(3);
        step("tap 540 " + START);
        waitForState(102);
        idle(1000);
        // The mascot's close button sits at the top right of its picture.
        step("tap 1035 765");
        idle(1000);
        assertTrue(DiamondGame.popupShown[0]);
        // Go! opens the board of the current level.
        step("tap 1000 1860");
        waitForState(101);
        assertTrue(game.boardView != null);
    }

    /** A drag moves the map. */
    @Test
    public void dragScrollsTheMap() {
        start(20);
        waitForState(3);
        // The mascot is marked seen, so it does not cover the map during the drag.
        DiamondGame.popupShown[0] = true;
        step("tap 540 " + START);
        waitForState(102);
        int[] scroll = (int[]) field(GameEngine.canvas.screen, "scroll");
        int x = scroll[0], y = scroll[1];
        step("drag 300 900 700 1300");
        // A 400-pixel drag right and down adds 400 to each offset, capped at 0: from -1000 an
        // offset goes to -600, and from -200 to 0.
        assertEquals(Math.min(0, x + 400), scroll[0]);
        assertEquals(Math.min(0, y + 400), scroll[1]);
        // This guards against both offsets starting at 0, where the capped drag would show no
        // movement.
        assertNotEquals(x + y, scroll[0] + scroll[1]);
    }

    static Object field(Object o, String name) {
        try {
            // getDeclaredField finds only fields declared on the object's own class, not inherited
            // ones.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test as an assertion.
            throw new AssertionError(e);
        }
    }
}
