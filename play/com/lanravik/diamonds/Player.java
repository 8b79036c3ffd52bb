package com.lanravik.diamonds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Drives MActivity under Robolectric as the phone's user would: taps, drags and keys in
 * virtual-screen coordinates on the game's view, and pictures of the frame.
 */
public class Player {
    public ActivityController<MActivity> controller;
    public MActivity activity;
    public DiamondGame game;
    /** The board of the level played by playLevel */
    public GameScreen board;

    /** Starts the activity, after ending one still running (a restart); level >= 0 first stores a
     * saved game at that level. */
    public void start(int level) {
        // stop comes before reset, so the old engine's last frame never meets the cleared statics.
        stop();
        reset();
        // The phone plays every sound file; Robolectric's media player knows none unless told.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Only created here; start and resume wait until the saved game below is written.
        controller = Robolectric.buildActivity(MActivity.class).create();
        activity = controller.get();
        game = (DiamondGame) activity.gameSession;
        if (level >= 0) {
            // Fifteen levels per board: level 32 gives board 2, level 2.
            DiamondGame.savedBoard = level / 15;
            DiamondGame.savedLevel = level % 15;
            game.termsAccepted = true;
            // The record is cleared before the save, so only the progress set here is stored.
            game.resetRecord("DIA2MYD");
            try {
                game.saveRecord("DIA2MYD");
            } catch (GameException e) {
                throw new RuntimeException(e);
            }
        }
        controller.start().resume().visible();
    }

    /** From the main menu over the map to the running board of the level; dialog 17 answered OK. */
    public void playLevel(int level) {
        start(level);
        // The taps below are on the 1080x1920 virtual screen.
        waitForState(3);
        step("tap 540 865");
        waitForState(102);
        idle(1500);
        step("tap 1035 765"); // The map's first-visit mascot
        idle(1500);
        // Set before Go, so that no level popup covers the board.
        java.util.Arrays.fill(DiamondGame.popupShown, true); // No level popups
        step("tap 1000 1860"); // Go!
        waitForState(101);
        idle(300);
        board = (GameScreen) GameEngine.canvas.screen;
        // The booster choice does not always show, so it is answered only when it does.
        if (board.choosing) {
            step("tap 540 1220"); // OK on the booster choice
            idle(300);
        }
        assertEquals(17, GameEngine.canvas.menu.type);
        step("tap 880 " + footer()); // From "Complete" to "OK"
        idle(200); // The option slides in
        step("tap 540 " + footer());
        assertTrue(board.playing);
    }

    /** A board with no two neighbours alike, of types 0..4, but for one move at the top right; then
     * the given cells, {col, row, type}. */
    public void layOut(int[]... cells) {
        // Laid out under boardLock, so the game thread never sees a half-filled board.
        synchronized (board.boardLock) {
            for (int c = 0; c < 8; c++) {
                for (int r = 0; r < 8; r++) {
                    // (c + 3r) % 5 differs by 1 from the left neighbour and by 3 from the one
                    // above, so no neighbours match; column 0 reads 0, 3, 1, 4, 2 downwards. Type
                    // 6 at (5,0), (6,0) and (7,1): swapping (7,1) up into (7,0) makes three 6s in
                    // row 0.
                    board.gems[c][r] = new GemSprite((c + 3 * r) % 5, c, r);
                }
            }
            board.gems[5][0] = new GemSprite(6, 5, 0);
            board.gems[6][0] = new GemSprite(6, 6, 0);
            board.gems[7][1] = new GemSprite(6, 7, 1);
            // Given cells go last and replace anything, the type-6 gems included.
            for (int[] cell : cells) {
                board.gems[cell[0]][cell[1]] = new GemSprite(cell[2], cell[0], cell[1]);
            }
        }
    }

    public String drag(int c1, int r1, int c2, int r2) {
        // Cell centres in virtual-screen pixels, 112 wide and 113 high from (148, 564); cell (7,7)
        // is at 932 1355.
        return "drag " + (148 + 112 * c1) + " " + (564 + 113 * r1) + " " + (148 + 112 * c2) + " " + (564 + 113 * r2);
    }

    /** Runs until a menu is shown, at most 10 s, and gives its type. */
    public int waitForMenu() {
        // 100 rounds of 100 ms; after 10 s the menu's type is returned even when none is shown.
        for (int i = 0; i < 100 && !GameEngine.canvas.isMenuShown(); i++) {
            idle(100);
        }
        return GameEngine.canvas.menu.type;
    }

    /** Ends the activity and the game's threads; waits for the engine's frame loop to end, so that
     * its last frame does not meet the statics that reset() clears. */
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
            // The engine thread is found by GameEngine.run on its stack; the main looper keeps
            // running while the test waits for it to end.
            for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().equals(GameEngine.class.getName()) && frame.getMethodName().equals("run")) {
                        while (thread.getKey().isAlive()) {
                            idle(10);
                        }
                    }
                }
            }
        }
    }

    /** Plays one step. */
    public void step(String line) {
        // Every word after the first must be an integer; a[0] stays 0 and is never read. Too few
        // numbers throw ArrayIndexOutOfBoundsException.
        String[] w = line.trim().split("\\s+");
        int[] a = new int[w.length];
        for (int i = 1; i < w.length; i++) {
            a[i] = Integer.parseInt(w[i]);
        }
        switch (w[0]) {
            case "wait":
                idle(a[1]);
                break;
            case "tap":
                touch(MotionEvent.ACTION_DOWN, a[1], a[2]);
                // The finger stays down 60 ms before it lifts.
                idle(60);
                touch(MotionEvent.ACTION_UP, a[1], a[2]);
                idle(300);
                break;
            case "drag":
                touch(MotionEvent.ACTION_DOWN, a[1], a[2]);
                // Five even moves with integer division; from x 100 to 600 they go 200, 300, 400,
                // 500, 600.
                for (int i = 1; i <= 5; i++) {
                    idle(40);
                    touch(MotionEvent.ACTION_MOVE, a[1] + (a[3] - a[1]) * i / 5, a[2] + (a[4] - a[2]) * i / 5);
                }
                touch(MotionEvent.ACTION_UP, a[3], a[4]);
                idle(300);
                break;
            case "key":
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, a[1]));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, a[1]));
                idle(300);
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + line);
        }
    }

    /** Lets the game run for ms, running the main looper's posted work. */
    public void idle(long ms) {
        // The loop runs once even for 0 ms, and the final idle drains work posted during the last
        // sleep.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs until the engine is in the state, at most 10 s. */
    public void waitForState(int state) {
        // Gives up silently after 10 s; the extra 100 ms runs either way.
        for (int i = 0; i < 100 && game.state != state; i++) {
            idle(100);
        }
        idle(100);
    }

    /** Touches the game's view at a virtual-screen point. */
    public void touch(int action, int x, int y) {
        GameSurfaceView view = activity.gameView;
        long now = SystemClock.uptimeMillis();
        // Scales the 1080x1920 virtual screen to the view: on a 720-pixel-wide view x 540 becomes
        // 360.
        MotionEvent event = MotionEvent.obtain(now, now, action, x * view.getWidth() / 1080f, y * view.getHeight() / 1920f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The y of the shown menu's option label, 100 above its bottom edge. */
    public int footer() {
        ChoiceMenu menu = GameEngine.canvas.menu;
        // A menu at offsetY 600 that is 700 high gives 1200.
        return menu.offsetY + menu.height - 100;
    }

    /** The engine state and the type of the shown menu. */
    public String describe() {
        GameApp app = GameEngine.canvas;
        // canvas is null before the engine starts and after reset.
        return "state " + game.state + ", menu " + (app != null && app.isMenuShown() ? String.valueOf(app.menu.type) : "none")
                + (activity.isFinishing() ? ", finished" : "");
    }

    /** Writes the current frame as a PNG. */
    public void shoot(File file) throws Exception {
        Bitmap copy;
        // The lock is held only for the copy; the PNG is written outside it.
        synchronized (GameEngine.canvas.lock) {
            copy = GameEngine.canvas.bitmapA.copy(Bitmap.Config.ARGB_8888, false);
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            copy.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    /** Puts the game's statics back to a first start, as a new process would have them. */
    public static void reset() {
        GameActivity.assets = null;
        GameEngine.canvas = null;
        GameEngine.finishCount = 0;
        DiamondGame.musicEnabled = false;
        DiamondGame.stage = 0;
        DiamondGame.saveDisabled = false;
        DiamondGame.savedScore = 0;
        DiamondGame.autoSaveEnabled = false;
        DiamondGame.boardReset = false;
        DiamondGame.saveAfterLevel = false;
        DiamondGame.savedLevel = 0;
        DiamondGame.savedBoard = 0;
        Arrays.fill(DiamondGame.taskCompleted, false);
        Arrays.fill(DiamondGame.popupShown, false);
        try {
            // soundOn is reached through reflection; a missing field stops the run with a
            // RuntimeException.
            java.lang.reflect.Field sound = DiamondGame.class.getDeclaredField("soundOn");
            sound.setAccessible(true);
            sound.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        LevelProgress.world = 0;
        LevelProgress.stage = 0;
        try {
            // The same seed each start, so that a steps file meets the same boards.
            java.lang.reflect.Field random = GameEngine.class.getDeclaredField("random");
            random.setAccessible(true);
            ((java.util.Random) random.get(null)).setSeed(1);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
