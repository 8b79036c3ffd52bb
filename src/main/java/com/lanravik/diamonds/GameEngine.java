package com.lanravik.diamonds;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * The game's engine: the state machine of screens, the loader thread, the frame loop, the records,
 * the events and the purchase requests. States: 0 loading, 2 splash, others are built by
 * buildState.
 */
public abstract class GameEngine extends Midlet implements Runnable {
    /** Event object of code 10: the application ends. */
    public static final Object EXIT = new Object();
    private static final Random random = new Random();

    /** The display. */
    public static GameApp canvas;
    public static GameActivity activity;
    /** How many times the game was finished. */
    public static int finishCount;
    /** True when a record store was found at start, so the loader reads it. */
    public static boolean storeFound;

    public Font softKeyLeft = new Font(52, 0xFFFFFFFF, true);
    public Font softKeyRight = new Font(56, 0xFFFFE080, true);
    public Font softKeyDefault = new Font(56, 0xFFFFFFFF, true);
    public Font font = new Font(48, 0xFFFFFFFF, false);
    /** The sounds, once the game has made them. */
    public SoundManager sounds;

    public volatile int state;
    public int stepCount;
    /** While in state 2: the time the splash ends. */
    public long splashEnd;
    /** The splash image; the loader waits on it until the splash ends. */
    public BitmapWrapper splashImage;

    // Intro flags read by the first ChoiceScreen; termsAccepted is kept in record 1.
    public boolean introShown;
    public boolean termsAccepted;
    public boolean okOnly;

    private long startTime;
    /**
     * -1 means no state change is waiting.
     */
    private volatile int nextState = -1;
    private Thread loader;
    private volatile boolean running;
    private volatile boolean suspended;
    /** The error menu of a failed purchase and the item it asks for again. */
    private ChoiceMenu errorMenu;
    private int errorItem;

    public GameEngine() {
        // Read at construction, so GameActivity.instance must already be set when the engine is
        // made.
        activity = GameActivity.instance;
        resetTimers();
    }

    // ---- Lifecycle ----------------------------------------------------------------

    @Override
    public void startApp() {
        // Runs once per engine; resuming with the same engine only clears suspended.
        if (canvas == null || canvas.game != this) {
            canvas = new GameApp(this);
            SceneManager.instance.currentScene = canvas;
            running = true;
            loader = new Thread() {
                @Override
                public void run() {
                    // activate is called only when no store exists, and before update loads the
                    // game.
                    storeFound = RecordStore.countRecords(activity.prefsKey) > 0;
                    if (!storeFound) {
                        activate();
                    }
                    update();
                }
            };
            loader.start();
            // The frame loop starts at once and may draw before the loader has finished.
            new Thread(this).start();
        }
        suspended = false;
    }

    @Override
    public void pauseApp() {
        // The frame loop keeps sleeping but stops drawing; the loader thread runs on.
        suspended = true;
    }

    @Override
    public void destroyApp() {
        // The frame loop ends at its next check, after its current sleep.
        running = false;
        verifyThread(loader);
        if (sounds != null) {
            // shutdown is set before the waiters on waitLock are woken, so a woken waiter already
            // sees it.
            sounds.shutdown = true;
            synchronized (sounds.waitLock) {
                sounds.waitLock.notifyAll();
            }
        }
    }

    /** The frame loop. */
    @Override
    public void run() {
        while (running) {
            if (!suspended) {
                step();
            }
            try {
                // Each step is followed by a 30 ms sleep, so the loop runs at most about 33 frames
                // a second. An interrupt only cuts the sleep short; only running ends the loop.
                Thread.sleep(30);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Loads the game on the loader thread; it ends by changing to the first screen. */
    protected abstract void update();

    /** Draws one frame; true when a frame was drawn. */
    public boolean step() {
        // The display lock is held for the whole step, so input, events and purchase answers wait
        // until the frame is done.
        synchronized (canvas.lock) {
            ++stepCount;
            // splashImage must be set before state becomes 2. The loader is woken on every frame
            // while state stays 2.
            if (state == 2 && currentMillis() >= splashEnd) {
                synchronized (splashImage) {
                    splashImage.notifyAll();
                }
            }
            int next = nextState;
            // Only the last changeState since the previous frame is built; earlier requests are
            // overwritten.
            if (next != -1) {
                // Cleared before building, so a changeState made during the build is kept for the
                // next frame.
                nextState = -1;
                next = cleanupForState(next);
                if (canvas.screen != null) {
                    // The old screen is released before the new one is built.
                    canvas.screen.clearSaved();
                    canvas.screen = null;
                }
                Object[] built = buildState(next);
                // buildState must return {Actor, Integer}; a null Actor leaves the frame black.
                canvas.screen = (Actor) built[0];
                state = ((Integer) built[1]).intValue();
            }
            canvas.paint(getPlayTime());
        }
        return true;
    }

    /** Asks for the screen of a state; it is built before the next frame. */
    public void changeState(int newState) {
        nextState = newState;
    }

    /** Builds the screen of a state: {Actor, Integer state}. */
    protected Object[] buildState(int stateId) {
        return new Object[]{null, new Integer(stateId)};
    }

    /** Called before the screen of the current state is left; returns the state to build. */
    protected int cleanupForState(int nextState) {
        return nextState;
    }

    // ---- Time ---------------------------------------------------------------------

    public long currentMillis() {
        return System.currentTimeMillis();
    }

    /** The clock of the actors, in ms since the start or the last resetTimers; never 0. */
    public long getPlayTime() {
        return currentMillis() - startTime;
    }

    public void resetTimers() {
        // One ms back, so getPlayTime is never 0: a reset at 5000 sets startTime to 4999, and a
        // read in the same ms gives 1.
        startTime = currentMillis() - 1;
    }

    // ---- Events ---------------------------------------------------------------------

    /**
     * Codes: 10 ends the application, 17 hands obj to the current screen's handleEvent, 18 tells
     * the current screen that the shown menu was answered.
     */
    public void post(int code, Object obj) {
        synchronized (canvas.lock) {
            switch (code) {
                case 10:
                    // Finishing is handed to the UI thread, not run under the display lock.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.finish();
                        }
                    });
                    break;
                case 17:
                    if (canvas.screen != null) {
                        canvas.screen.handleEvent(obj);
                    }
                    break;
                case 18:
                    // Code 18 goes to the error menu only while that menu is the one shown;
                    // otherwise it reaches the screen.
                    if (errorMenu != null && canvas.menu == errorMenu) {
                        int answer = errorMenu.selectedIndex();
                        // Cleared before the retry, so a new failure can set up a fresh error
                        // menu.
                        errorMenu = null;
                        canvas.setMenu(GameApp.NO_DIALOG);
                        // Answer 0 retries the same item; any other answer unpauses the screen.
                        if (answer == 0) {
                            setError(errorItem);
                        } else if (canvas.screen != null) {
                            canvas.screen.setPaused(false);
                        }
                    } else if (canvas.screen != null) {
                        canvas.screen.onEvent(obj);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public boolean isReady() {
        return termsAccepted;
    }

    /** Accepts the intro's terms for good; true when they are kept. */
    public boolean acceptTerms() {
        termsAccepted = true;
        try {
            // termsAccepted stays true for this run even when saving fails; only the return value
            // reports the failure.
            saveRecord(activity.prefsKey);
        } catch (GameException e) {
            return false;
        }
        return true;
    }

    // ---- Purchases ------------------------------------------------------------------

    /** Asks to buy item id; the answer comes through dispatch. */
    public void setError(int id) {
        errorItem = id;
        if (isStoreReady()) {
            buyItem(id);
        } else {
            // With the base isStoreReady every request fails this way, and dispatch shows the
            // error menu.
            dispatch(new Object[]{new Integer(id), Boolean.FALSE});
        }
    }

    public boolean isStoreReady() {
        return false;
    }

    /**
     * Empty here; an engine whose store reports ready must answer through dispatch.
     */
    protected void buyItem(int id) {
    }

    protected String getErrorText(int id) {
        return "The action was unsuccessful. Try again?";
    }

    /**
     * The answer to a purchase, {Integer id, Boolean ok}: a success reaches the screen as
     * setPaused(true) and an owned item its option; a failure shows the error menu.
     */
    @Override
    public void dispatch(Object[] result) {
        synchronized (canvas.lock) {
            int id = ((Integer) result[0]).intValue();
            if (((Boolean) result[1]).booleanValue()) {
                // Only ids with an entry in dialogs become owned; other successful ids are just
                // reported to the screen.
                if (dialogs.get(id) != null) {
                    setItemOwned(id, true);
                }
                if (canvas.screen != null) {
                    canvas.screen.setPaused(true);
                }
            } else {
                // Remembered so that a yes on the error menu asks for this id again.
                errorItem = id;
                errorMenu = ChoiceMenu.createMessage(canvas, -2, getErrorText(id), ChoiceMenu.YES_NO);
                // Shown on the next frame, so that its backdrop is the screen, not the menu it replaces.
                canvas.setMenu(GameApp.NO_DIALOG);
                canvas.pendingMenu = errorMenu;
            }
        }
    }

    // ---- Records --------------------------------------------------------------------

    /** Reads every record of the store through loadState. */
    public void readRecord(String key) throws GameException {
        int count = RecordStore.countRecords(key);
        // An empty or missing store is an error, not zero records read.
        if (count == 0) {
            throw new GameException();
        }
        // Record ids start at 1.
        for (int id = 1; id <= count; id++) {
            try {
                loadState(key, id, new ByteArrayInputStream(RecordStore.getRecord(key, id)));
            } catch (RuntimeException e) {
                throw new GameException();
            }
        }
    }

    /** Writes every record of the store through saveState. */
    public void saveRecord(String key) throws GameException {
        int count = RecordStore.countRecords(key);
        // Only existing records are rewritten and none are ever added, so the store must first be
        // filled through appendRecord.
        if (count == 0) {
            throw new GameException();
        }
        for (int id = 1; id <= count; id++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            saveState(key, id, out);
            RecordStore.setRecord(key, id, out.toByteArray());
        }
    }

    /** Deletes the store, if there is one. */
    public void resetRecord(String key) {
        // A missing store is not an error: its GameException is ignored.
        try {
            RecordStore.deleteStore(key);
        } catch (GameException e) {
        }
    }

    public void appendRecord(String key, byte[][] records) {
        for (int i = 0; i < records.length; i++) {
            // A null entry is stored as an empty record, so record ids stay in step with the array
            // positions.
            RecordStore.addRecord(key, records[i] == null ? new byte[0] : records[i]);
        }
    }

    public void handleStoreError(GameException e) {
        storeFound = false;
    }

    /** Makes the store when none was found; true when it is to be written afresh. */
    public boolean activate() {
        return !storeFound;
    }

    /** Called at shut-down with the loader; true when the loader is done, so saving is safe. */
    protected boolean verifyThread(Thread thread) {
        // A thread that was never started is not alive either, so it also counts as done.
        return thread != null && !thread.isAlive();
    }

    protected void loadState(String key, int id, ByteArrayInputStream in) throws GameException {
        if (id == 1) {
            // Record 1 holds one byte; any value but 1, including -1 at the end of the stream,
            // reads as not accepted.
            termsAccepted = in.read() == 1;
        }
    }

    protected void saveState(String key, int id, ByteArrayOutputStream out) {
        if (id == 1) {
            out.write(termsAccepted ? 1 : 0);
        }
    }

    /** Reads a big-endian number of n bytes. */
    public static long readLong(ByteArrayInputStream in, int n) {
        long value = 0;
        for (int i = 0; i < n; i++) {
            // Bytes 0x01 0x02 with n = 2 give 258. Past the end of the stream read returns -1, so
            // each missing byte adds 0xFF. With n above 8 the high bytes are shifted out.
            value = (value << 8) | (in.read() & 0xFF);
        }
        return value;
    }

    public static void writeLong(ByteArrayOutputStream out, long value, int n) {
        for (int i = n - 1; i >= 0; i--) {
            // The low n bytes are written high byte first: 258 with n = 2 gives 0x01 0x02, and the
            // higher bytes are dropped.
            out.write((int) (value >> (i * 8)) & 0xFF);
        }
    }

    // ---- Resources ------------------------------------------------------------------

    /** Loads assets/name.png. */
    public static BitmapWrapper loadImage(String name) {
        try {
            InputStream in = GameActivity.assets.open(name + ".png");
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inScaled off the asset keeps its pixel size whatever the screen density.
                options.inScaled = false;
                return new BitmapWrapper(BitmapFactory.decodeStream(in, null, options));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A missing image is fatal: the IOException is wrapped and thrown, not turned into
            // null.
            throw new RuntimeException("No image " + name, e);
        }
    }

    /** Opens a resource by its J2ME path ("/name.ext") from the assets, or null. */
    public static InputStream openResource(String name) {
        try {
            // One leading slash is stripped, so J2ME paths map onto asset names.
            return GameActivity.assets.open(name.startsWith("/") ? name.substring(1) : name);
        } catch (IOException e) {
            return null;
        }
    }

    /** 0 to n - 1. */
    public static int randomInt(int n) {
        // n must be positive; otherwise Random.nextInt throws IllegalArgumentException.
        return random.nextInt(n);
    }

    // ---- Painters -------------------------------------------------------------------

    /** Cuts an image into a 3×3 grid of tiles, row by row. */
    public static BitmapWrapper[] splitIntoNine(BitmapWrapper image) {
        // Integer division: a 100×100 image gives 33×33 tiles, and its last pixel row and column
        // go unused.
        int w = image.bitmap.getWidth() / 3;
        int h = image.bitmap.getHeight() / 3;
        BitmapWrapper[] tiles = new BitmapWrapper[9];
        for (int i = 0; i < 9; i++) {
            tiles[i] = new BitmapWrapper(Bitmap.createBitmap(image.bitmap, (i % 3) * w, (i / 3) * h, w, h));
        }
        return tiles;
    }

    /** Draws the nine tiles as a frame of w×h, the middle tiles repeated. */
    public static void drawBorderTiles(DrawContext g, BitmapWrapper[] tiles, int w, int h, int unit) {
        // Tiles go at multiples of unit. With w 100 and unit 30 the middle tiles sit at 30 and 60,
        // and the right column at 70 is drawn over the second one.
        for (int y = unit; y < h - unit; y += unit) {
            for (int x = unit; x < w - unit; x += unit) {
                g.drawBitmapAligned(tiles[4], x, y, 20);
            }
            g.drawBitmapAligned(tiles[3], 0, y, 20);
            g.drawBitmapAligned(tiles[5], w - unit, y, 20);
        }
        for (int x = unit; x < w - unit; x += unit) {
            g.drawBitmapAligned(tiles[1], x, 0, 20);
            g.drawBitmapAligned(tiles[7], x, h - unit, 20);
        }
        // Corners are drawn last, so they cover the ends of the edges.
        g.drawBitmapAligned(tiles[0], 0, 0, 20);
        g.drawBitmapAligned(tiles[2], w - unit, 0, 20);
        g.drawBitmapAligned(tiles[6], 0, h - unit, 20);
        g.drawBitmapAligned(tiles[8], w - unit, h - unit, 20);
    }

    /** The scroll bar colours of a menu: {track, bar} for mode 1 (idle) and mode 2 (dragged). */
    public static int[][] scrollBarColors() {
        return new int[][]{{0x404040, 0xA0A0A0}, {0x404040, 0xFFFFFF}};
    }

    /** A menu's scroll bar, 12 wide at x over the view height. */
    public static void drawMenuScrollBar(DrawContext g, int contentHeight, int viewHeight, int scroll, int x, int[][] colors, int mode) {
        // mode must be 1 or 2, since it indexes colors from 0.
        g.setColor(colors[mode - 1][0]);
        g.fillRect(x, 0, 12, viewHeight);
        g.setColor(colors[mode - 1][1]);
        // Top and length scale by view over content: content 2000, view 500 and scroll 300 give
        // top 75 and length 125. A contentHeight of 0 throws ArithmeticException.
        g.fillRect(x, scroll * viewHeight / contentHeight, 12, viewHeight * viewHeight / contentHeight);
    }

    /** A text page's scroll bar, 18 wide at x beside the text area that starts 15 down. */
    public static void drawTextScrollBar(DrawContext g, int textHeight, int areaHeight, int scroll, int x, int barColor, int trackColor) {
        g.setColor(trackColor);
        g.fillRect(x, 15, 18, areaHeight);
        g.setColor(barColor);
        // The same proportion, shifted 15 down; a textHeight of 0 throws ArithmeticException.
        g.fillRect(x, 15 + scroll * areaHeight / textHeight, 18, areaHeight * areaHeight / textHeight);
    }
}
