package com.lanravik.diamonds;

/**
 * Resource lookup combined with lifecycle and state callbacks.
 */
public interface GameCallbacks extends ResourceLookup
{
    void start();

    int getState();

    void update();

    void stop() throws GameException;

    void setState(int state);
}
