package com.lanravik.diamonds;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A J2ME-style player for one WAV sound: the stream is copied into a file in the cache directory,
 * which a MediaPlayer plays. States: 300 ready, 400 started, 0 closed.
 */
public final class WavPlayer implements GameCallbacks, MediaPlayer.OnCompletionListener {
    private final File file;
    final MediaPlayer mediaPlayer;
    /**
     * volatile, so getState sees a state set from another thread, such as by onCompletion.
     */
    private volatile int state;
    /** Plays per start; -1 repeats until stopped. */
    private int loopCount = 1;
    private int playsLeft;
    /** 0 to 100, set through VolumeControl. */
    public int volume = 100;

    /** The whole stream is read here, so the caller may close it right after. */
    public WavPlayer(InputStream in) throws IOException {
        // GameActivity.instance must already be set before any sound is made.
        this.file = File.createTempFile("sound", ".wav", GameActivity.instance.getCacheDir());
        this.mediaPlayer = new MediaPlayer();
        try {
            FileOutputStream out = new FileOutputStream(this.file);
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            this.mediaPlayer.setDataSource(this.file.getPath());
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.prepare();
            // This is set last, so the finally below releases the player and the file when any
            // step before it throws.
            this.state = 300;
        } finally {
            // A sound that cannot be played leaves neither a player nor a file behind.
            if (this.state != 300) {
                this.mediaPlayer.release();
                this.file.delete();
            }
        }
    }

    @Override
    public final Token getControl(String name) {
        // Only the volume control is offered, and any other name gets null. Each call makes a new
        // control over the same player.
        return "javax.microedition.media.control.VolumeControl".equals(name) ? new VolumeControl(this) : null;
    }

    /** Plays from the start; does nothing unless ready. */
    @Override
    public final void start() {
        if (this.state == 300) {
            // playsLeft counts down in onCompletion. With -1 the player loops by itself and no
            // completion comes.
            this.playsLeft = this.loopCount;
            this.mediaPlayer.setLooping(this.loopCount == -1);
            this.state = 400;
            this.mediaPlayer.start();
        }
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // With loop count 3, completions leave 2 and then 1, replaying each time, and then 0
        // returns the player to ready. A count of 0 still plays once.
        this.playsLeft--;
        if (this.playsLeft > 0) {
            mp.start();
        } else {
            // The player is ready again, so the next start is accepted.
            this.state = 300;
        }
    }

    @Override
    public final int getState() {
        return this.state;
    }

    /** Closes the player and deletes its file. */
    @Override
    public final void close() {
        // This is set first, so start and stop ignore the player from now on.
        this.state = 0;
        this.mediaPlayer.release();
        this.file.delete();
    }

    /** Stopping rewinds, so the next start plays the sound from its beginning. */
    @Override
    public final void stop() {
        if (this.state == 400) {
            // pause, not stop: a stopped MediaPlayer would need prepare before it could start
            // again.
            this.mediaPlayer.pause();
            this.mediaPlayer.seekTo(0);
            this.state = 300;
        }
    }

    /** The loop count: plays per start, -1 for endless. */
    @Override
    public final void setLoopCount(int loops) {
        // The count takes effect at the next start. A sound already playing keeps its old count.
        this.loopCount = loops;
    }
}
