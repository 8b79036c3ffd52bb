package com.lanravik.diamonds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * The display: a fixed virtual screen of screenWidth×screenHeight drawn into bitmapA, holding the
 * current screen and a modal menu over it. Pointer and key input go to the menu when one is shown,
 * else to the screen.
 */
public final class GameApp extends ScreenBuffers {
    /** No menu is shown. */
    public static final ChoiceMenu NO_DIALOG = null;
    /** A closed menu; it is never shown. */
    public static final ChoiceMenu CLOSED_DIALOG = ChoiceMenu.create(null, -1, 0, 0, null, null, 0);
    public static int menuCommand;

    /**
     * Input must already be in this 1080×1920 space; nothing here scales it.
     */
    public final int screenWidth = 1080;
    public final int screenHeight = 1920;
    public final GameEngine game;
    /** The current screen. */
    public volatile Actor screen;
    /** The shown menu, or NO_DIALOG. */
    public volatile ChoiceMenu menu = NO_DIALOG;
    /** A menu to show on the next frame. */
    public volatile ChoiceMenu pendingMenu;
    /** The panel background of the shown menu. */
    public BitmapWrapper shadowImage;
    public int pendingCommand;

    public GameApp(GameEngine game) {
        this.game = game;
        // ARGB_8888 takes 4 bytes a pixel: 1080·1920·4 is about 8.3 MB.
        bitmapA = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        board = new DrawContext(new Canvas(bitmapA), metrics);
    }

    /** Draws the frame at time t: the splash in state 2, else the screen, then the menu. */
    public void paint(long t) {
        // Drops any clip or transform left over from the last frame, then saves a clean state at
        // level 1.
        board.canvas.restoreToCount(1);
        board.canvas.save();
        if (game.state == 2) {
            board.drawBitmapAligned(game.splashImage, 0, 0, 20);
        } else if (screen != null) {
            screen.visible = true;
            screen.draw(t, board);
        } else {
            board.canvas.drawColor(0xFF000000);
        }
        // The pending menu is installed after the screen is drawn, so its backdrop is taken from
        // this frame's screen.
        if (pendingMenu != null) {
            setMenu(pendingMenu);
            pendingMenu = null;
        }
        if (isMenuShown()) {
            menu.visible = true;
            menu.draw(t, board);
        }
    }

    /** Shows a modal menu, or hides it with NO_DIALOG. */
    public void setMenu(ChoiceMenu m) {
        synchronized (lock) {
            menu = m;
            if (isMenuShown()) {
                // Only a real menu gets a background; both sentinels leave shadowImage as it was.
                shadowImage = ChoiceMenu.renderBackground(m, shadowImage);
            }
        }
    }

    public boolean isMenuShown() {
        // Compared by identity, so both sentinels count as hidden.
        return menu != NO_DIALOG && menu != CLOSED_DIALOG;
    }

    /** The frame under a menu's panel, darkened, as its background. */
    public BitmapWrapper drawBackdrop(int x, int y, int w, int h, BitmapWrapper src) {
        // The old image is reused only when its size matches exactly; otherwise a new one is made,
        // so callers must keep the one returned.
        BitmapWrapper image = src != null && src.getWidth() == w && src.getHeight() == h ? src : BitmapWrapper.create(w, h);
        Canvas c = new Canvas(image.bitmap);
        c.drawBitmap(bitmapA, new Rect(x, y, x + w, y + h), new Rect(0, 0, w, h), null);
        // Alpha 0xA0 is 160 of 255, so the copy is darkened by about 63%.
        c.drawColor(0xA0000000);
        return image;
    }

    public void handleCommand(int command) {
        pendingCommand = command;
    }

    /** Pointer input: action 0 press, 1 move, 2 release, in virtual-screen coordinates. */
    public void pointer(int action, int x, int y) {
        // Takes the same lock as the frame step, so input never arrives in the middle of a frame.
        synchronized (lock) {
            if (isMenuShown()) {
                // Menu coordinates are relative to its offset: a press at (540, 900) on a menu at
                // (100, 400) arrives as (440, 500).
                menu.onPointer(action, x - menu.offsetX, y - menu.offsetY);
            } else if (screen != null) {
                screen.onPointer(action, x, y);
            }
        }
    }

    /** Key input: action 0 press, 1 release, 2 repeat. */
    public void key(int action, int keyCode) {
        synchronized (lock) {
            if (isMenuShown()) {
                menu.onKey(action, keyCode);
            } else if (screen != null) {
                screen.onKey(action, keyCode);
            }
        }
    }

    @Override
    public void onKeyPressed(int keyCode) {
        key(0, keyCode);
    }

    @Override
    public void onKeyReleased(int keyCode) {
        key(1, keyCode);
    }

    @Override
    public void onEnter() {
        // Each check keeps repeated enter or exit calls from stopping or starting the timer twice.
        if (screen != null && screen.isTimerRunning()) {
            screen.stopTimer();
        }
    }

    @Override
    public void onExit() {
        if (screen != null && !screen.isTimerRunning()) {
            screen.startTimer();
        }
    }
}
