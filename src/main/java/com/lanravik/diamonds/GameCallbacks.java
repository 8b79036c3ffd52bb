package com.lanravik.diamonds;

/**
 * Resource lookup combined with lifecycle and state callbacks.
 */
public interface GameCallbacks extends ResourceLookup
{
    void start();

    int getState();

    void close();

    void stop() throws GameException;

    void setLoopCount(int loops);
}
