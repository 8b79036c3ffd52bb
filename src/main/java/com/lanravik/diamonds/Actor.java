/*
 * Base class for drawable game elements: it holds a position, a size, visibility flags and a
 * per-actor clock that can be frozen and resumed. draw stores the frame time and canvas,
 * translates the canvas by the actor's offset, and calls the subclass's update, whose return value
 * becomes visible. It then undoes the translation and clears canvas. pushState and popState read
 * and write canvas, so they only work while draw is running. handleEvent marks the actor dirty
 * when it receives the NO_VALUE sentinel.
 */
package com.lanravik.diamonds;

public abstract class Actor {
    /**
     * Sentinel compared by identity in handleEvent, so only this exact instance counts.
     */
    public static final Object NO_VALUE = new Object();

    public DrawContext canvas;

    public final GameApp context;

    public boolean visible;

    public boolean dirty;

    public int offsetX;

    public int offsetY;

    public int width;

    public int height;

    public long rawTime;

    public long time;

    private long pauseStart = 0L;

    private long pausedTotal;

    int saveDepth;

    /**
     * Stack of six-int clip and translation snapshots; saveDepth is the number in use.
     */
    int[][] savedStates = null;

    public volatile Object state;

    private Object lastState;

    public volatile Object[] cache = null;

    public Actor(GameApp gameContext, int w, int h) {
        this(gameContext, 0, 0, w, h);
    }

    public Actor(GameApp gameContext, int x, int y,
                 int w, int h) {
        super();
        context = gameContext;
        offsetX = x;
        offsetY = y;
        width = w;
        height = h;
        visible = true;
        dirty = true;
    }

    public static void init() {
    }

    /**
     * While pauseStart is nonzero the clock is frozen at pauseStart; otherwise it follows
     * currentTime. Either way the total paused span is subtracted, so currentTime 2000 with
     * pausedTotal 500 gives 1500.
     */
    public final long getElapsed(long currentTime) {
        final long t = (pauseStart != 0L) ? pauseStart :
            currentTime;

        return t - pausedTotal;
    }

    public void onFocusChange(int dx, boolean onEdge) {
        // Placeholder for subclasses
    }

    public final void draw(long rawTime, DrawContext canvas) {
        this.rawTime = rawTime;
        // Same frozen-or-live rule as getElapsed; subclasses read the result from time during
        // update.
        long timerTime = (pauseStart != 0L)
            ? pauseStart
            : rawTime;
        time = timerTime - pausedTotal;
        this.canvas = canvas;

        if (!dirty) {
            visible = true;
        }
        else {
            Object current = state;

            // Compares by reference, so only a new state object counts as a change, not an equal
            // one.
            if (current != lastState) {
                lastState = current;

                visible = true;
            }
        }

        // update draws in actor-local coordinates; the opposite translate afterwards restores the
        // caller's origin.
        canvas.translate(offsetX, offsetY);
        visible = update();
        canvas.translate(-offsetX, -offsetY);

        // A null canvas marks that no draw is in progress, which clearSaved relies on.
        this.canvas = null;
    }

    public void setPaused(boolean paused) {
        // No-op default
    }

    public abstract boolean update();

    public boolean onPointer(int action, int x, int y) {
        return true;
    }

    public boolean handleEvent(Object other) {
        if (other == NO_VALUE) {
            dirty = true;
            return true;
        }
        else {
            return false;
        }
    }

    public boolean onKey(int action, int keyCode) {
        return true;
    }

    public void clearSaved() {
        // Saved states are only discarded outside draw, so a pushState made during update keeps
        // its snapshot.
        if (canvas == null) {
            savedStates = null;
        }
    }

    public void onEvent(Object event) {
        // Override in subclass
    }

    /**
     * Zero means "not started".
     */
    public final void startTimer() {
        // A play time of zero reads as not running, because isTimerRunning and the time
        // calculations test pauseStart against zero.
        pauseStart = context.game.getPlayTime();
    }

    public final void stopTimer() {
        // Adds the span since startTimer to pausedTotal; it must follow startTimer, since a zero
        // pauseStart would add the whole play time.
        pausedTotal += context.game.getPlayTime() - pauseStart;
        pauseStart = 0L;
    }

    public final boolean isTimerRunning() {
        return pauseStart != 0L;
    }

    // Saves the current clip rectangle and translation; popState restores them.
    public final void pushState() {
        int[] snapshot;

        // Three slots are allocated on first use and three more whenever depth reaches capacity,
        // reusing the existing rows.
        if (savedStates == null) {
            savedStates = new int[3][6];
        }
        else if (saveDepth >= savedStates.length) {
            final int[][] expanded = new int[savedStates.length + 3][];

            for (int i = 0; i < savedStates.length; i++) {
                expanded[i]
                    = savedStates[i];
            }
            for (int i = savedStates.length; i < expanded.length; i++) {
                expanded[i] = new int[6];
            }
            savedStates = expanded;
        }

        // Snapshot layout is clip left, top, width, height, then translate X and Y.
        snapshot = savedStates[saveDepth++];
        snapshot[0] = this.canvas.getClipLeft();
        snapshot[1] = this.canvas.getClipTop();
        snapshot[2] = this.canvas.getClipWidth();
        snapshot[3] = this.canvas.getClipHeight();
        snapshot[4] = this.canvas.getMatrixTranslateX();
        snapshot[5] = this.canvas.getMatrixTranslateY();
    }

    public final void popState() {
        // Must pair with an earlier pushState. Translation is restored by translating the
        // difference, since the canvas offers only a relative translate.
        final int[] snapshot = savedStates[--saveDepth];
        this.canvas.translate(
            snapshot[4] - this.canvas.getMatrixTranslateX(),
            snapshot[5] - this.canvas.getMatrixTranslateY());
        this.canvas.clipRect(snapshot[0], snapshot[1], snapshot[2], snapshot[3]);
    }
}
