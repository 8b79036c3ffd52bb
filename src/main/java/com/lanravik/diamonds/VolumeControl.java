package com.lanravik.diamonds;

/**
 * The volume of one WavPlayer, as J2ME's VolumeControl: levels 0 to 100.
 */
public final class VolumeControl implements Token {
    public final WavPlayer player;

    public VolumeControl(WavPlayer player) {
        this.player = player;
    }

    /** Levels outside 0 to 100 are clamped to that range. */
    public final void setVolume(int level) {
        this.player.volume = Math.max(0, Math.min(100, level));
        // MediaPlayer takes 0.0 to 1.0 per channel, so level 50 gives 0.5 on both sides.
        this.player.mediaPlayer.setVolume(this.player.volume / 100f, this.player.volume / 100f);
    }
}
