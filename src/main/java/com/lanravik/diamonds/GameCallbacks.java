package com.lanravik.diamonds;

/**
 * A sound player, as J2ME's Player: its controls by name, start, stop, state, loop count and close.
 */
public interface GameCallbacks extends ResourceLookup
{
    void start();

    int getState();

    void close();

    void stop() throws GameException;

    void setLoopCount(int loops);
}
