package com.lanravik.diamonds;

/**
 * The device's accelerometer, switched off while the activity is paused. Nothing in the game
 * reads it, so no sensor is registered and both calls do nothing.
 */
public final class Accelerometer {
    /**
     * Calls in any order and any number leave no state behind.
     */
    public static void register() {
    }

    public static void unregister() {
    }
}
