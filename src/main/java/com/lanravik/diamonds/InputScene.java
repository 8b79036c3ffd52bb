package com.lanravik.diamonds;

/**
 * A scene that takes keys and hears when the activity comes and goes. Key codes: -1 up, -2 down,
 * -3 left, -4 right, -5 fire, else the character.
 */
public abstract class InputScene extends Scene {
    /**
     * Does nothing unless a scene overrides it; key codes as above.
     */
    public void onKeyPressed(int keyCode) {
    }

    /** A key was released. */
    public void onKeyReleased(int keyCode) {
    }

    public void onEnter() {
    }

    public void onExit() {
    }
}
