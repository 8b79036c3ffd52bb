/*
 * Plays short sound effects from a fixed set of eleven slots on a dedicated worker thread. The
 * constructor tries each name as .mp3, then .wav, keeps a WavPlayer for the first wav that loads,
 * and then starts the worker. playSound appends a SoundCommand to the pending queue under
 * queueLock, refusing when five are waiting, and wakes the worker through waitLock. run takes
 * commands in order, restarting the matching player, or stopping every started one for index -1.
 * Once shutdown is set and the queue is empty it waits 3 s, then stops and closes all players and
 * drops its references.
 */
package com.lanravik.diamonds;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class SoundManager implements Runnable {
    /**
     * One slot per sound name; a slot stays null when no wav could be loaded for it.
     */
    private GameCallbacks[] players;
    /**
     * Set from outside to end the worker; it takes effect once the queue is empty and the worker
     * is woken through waitLock.
     */
    public boolean shutdown;
    public Object waitLock = new Object();
    public Object queueLock = new Object();
    /**
     * FIFO of SoundCommand objects, capped at five by playSound.
     */
    public Vector pending;

    public SoundManager(String[] names) {
        this.pending = new Vector();
        this.players = new GameCallbacks[11];
        String[] exts = {".mp3", ".wav"};
        String[] mimes = {"audio/mp3", "audio/x-wav"};
        InputStream is = null;
        // Each slot i tries names[i] with each extension in order.
        for (int i = 0; i < this.players.length; i++) {
            for (int j = 0; j < mimes.length; j++) {
                try {
                    is = GameEngine.openResource("/" + names[i] + exts[j]);
                    if (is == null) {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                            is = null;
                        }
                    } else {
                        // Only the wav type gets a player; for an mp3 match player is null, the
                        // getControl call throws into the empty catch, and the slot stays null
                        // while the wav is tried.
                        GameCallbacks player = mimes[j].equals("audio/x-wav") ? new WavPlayer(is) : null;
                        try {
                            // When the player exposes a volume control, the volume ends at 60; a
                            // missing control or a failure leaves it unchanged.
                            VolumeControl vc = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
                            if (vc != null) {
                                vc.setVolume(vc.player.volume);
                                vc.setVolume(60);
                            }
                        } catch (Exception e2) {
                        }
                        this.players[i] = player;
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e3) {
                            }
                            is = null;
                        }
                        // The first resource that gets a player is the one used.
                        if (player != null) break;
                    }
                } catch (Exception ex) {
                } finally {
                    // Closes the stream on every path, including when a load throws.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e4) {
                        }
                        is = null;
                    }
                }
            }
        }
        // The worker starts as soon as loading ends.
        new Thread(this).start();
    }

    public final boolean playSound(int soundIndex) {
        boolean queued = false;
        synchronized (this.queueLock) {
            // At most five commands may wait; extra requests are dropped and false is returned.
            boolean full = this.pending.size() >= 5 ? true : false;
            if (full) {
                return false;
            }
            this.pending.addElement(new SoundCommand(soundIndex, 1));
        }
        // Notifying under waitLock wakes the worker if it is waiting.
        synchronized (this.waitLock) {
            this.waitLock.notifyAll();
            queued = true;
        }
        return queued;
    }

    private static void stopPlayer(GameCallbacks player) {
        try {
            // Failures while stopping are ignored, so one player cannot halt the loop.
            player.stop();
        } catch (Exception e) {
        }
    }

    @Override
    public final void run() {
        while (true) {
            GameCallbacks player;
            // Commands are handled one at a time, oldest first.
            if (this.pending.size() > 0) {
                int repeat;
                boolean stopAll;
                synchronized (this.queueLock) {
                    SoundCommand cmd = (SoundCommand) this.pending.firstElement();
                    this.pending.removeElementAt(0);
                    stopAll = cmd.soundIndex == -1;
                    // Index -1 means stop all; any other index picks its slot, which may be null
                    // and is then skipped.
                    player = stopAll ? null : this.players[cmd.soundIndex];
                    repeat = cmd.loops;
                }
                if (stopAll) {
                    // Stop every player that is currently started.
                    for (int i = 0; i < this.players.length; i++) {
                        // State 400 marks a started player; players in other states are left
                        // alone.
                        if (!(this.players[i] == null || this.players[i].getState() != 400)) {
                            stopPlayer(this.players[i]);
                        }
                    }
                } else if (player != null) {
                    try {
                        int wait;
                        switch (player.getState()) {
                            // A player in state 300 is started directly with the requested loop
                            // count.
                            case 300:
                                player.setLoopCount(repeat);
                                player.start();
                                break;
                            case 400:
                                // A player that is already playing is stopped and polled up to 20
                                // times at 50 ms, about one second, for state 300, then restarted
                                // with the new loop count either way.
                                stopPlayer(player);
                                wait = 0;
                                while (player.getState() != 300 && wait < 20) {
                                    Thread.yield();
                                    try {
                                        Thread.sleep(50);
                                    } catch (Exception e) {
                                    }
                                    wait++;
                                }
                                player.setLoopCount(repeat);
                                player.start();
                                break;
                            // Players in any other state ignore the command.
                            default:
                                break;
                        }
                    } catch (Exception e2) {
                    }
                }
            } else {
                synchronized (this.waitLock) {
                    try {
                        // shutdown and the queue are rechecked under waitLock so a request or
                        // command set just before waiting is not missed; a notify without a
                        // command just loops back.
                        if (!this.shutdown && this.pending.size() == 0) {
                            this.waitLock.wait();
                        }
                    } catch (InterruptedException e3) {
                    }
                }
                if (this.shutdown) {
                    break;
                }
            }
        }
        try {
            // Waits 3 s before releasing the players, then stops and closes each one, ignoring
            // failures.
            Thread.sleep(3000);
        } catch (Exception e4) {
        }
        for (int i2 = 0; i2 < this.players.length; i2++) {
            GameCallbacks player2 = this.players[i2];
            if (player2 != null) {
                try {
                    player2.stop();
                } catch (GameException e5) {
                }
                try {
                    player2.close();
                } catch (Exception e6) {
                }
                this.players[i2] = null;
            }
        }
        // Releases the slots and the queue so they can be collected.
        this.players = null;
        this.pending = null;
        System.gc();
    }
}
