/*
 * Queued sound request: a slot index, where -1 stops all, plus a loop count.
 */
package com.lanravik.diamonds;

public final class SoundCommand {
    public int loops;
    public int soundIndex;

    public SoundCommand(int soundIndex, int loops) {
        this.soundIndex = soundIndex;
        this.loops = loops;
    }
}
