package com.lanravik.diamonds;

/**
 * Something the SceneManager can show: the game's display or one of the porting layer's screens.
 */
public abstract class Scene {
}
