package com.lanravik.diamonds;

/**
 * Holds the scene that keys and activity results go to.
 */
public final class SceneManager {
    /**
     * The one manager that GameActivity and the porting layer's screens share.
     */
    public static SceneManager instance;
    /**
     * Whichever scene is stored here receives the keys and activity results.
     */
    public Scene currentScene;
}
