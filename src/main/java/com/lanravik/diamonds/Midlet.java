package com.lanravik.diamonds;

import android.util.SparseArray;

/**
 * The application as the activity sees it: its settings, its SKU tables, its lifecycle and the
 * hooks the interstitial ad calls.
 */
public abstract class Midlet {
    /** Marker label in labels: the pairs before it are joined, the ones after it are matched. */
    public static final String EMPTY = new String("");

    // Settings that GameActivity.applySettings copies.
    public String appId;
    public String appName;
    public String appVersion;
    public String vendor;
    public String clientId;
    public String trialPrefix;
    public String trialSuffix;
    public String buyPrefix;
    public String buySuffix;
    public String title;
    public String smsPrefix;
    public String smsSuffix;
    public String smsPaidPrefix;
    public String smsPaidSuffix;
    public String smsPaidTail;
    public String neutralLabel;
    /** Alternating label/value pairs. */
    public String[] labels;
    public boolean paused;
    public boolean started;
    /** Set while an Android dialog of the layer is open, so that one onResume skips onEnter. */
    public boolean inlineDialog;

    /** Consumable SKUs by item id. */
    public SparseArray<String> menuItems;
    /** Owned SKUs by item id. */
    public SparseArray<String> dialogs;

    /** Item id of the SKU, or -1. */
    public abstract int findIndex(String name);

    /** Sets an option that an owned item gives. */
    public abstract void setOption(int id, boolean value);

    /** Hands on the answer to a purchase: {Integer id, Boolean ok}. */
    public abstract void dispatch(Object[] result);

    /**
     * Owning an item is the same as setting its option; subclasses may override this to do more.
     */
    public void setItemOwned(int id, boolean owned) {
        setOption(id, owned);
    }

    /** Starts the application, or resumes it (onResume). */
    public abstract void startApp();

    /** Pauses it (onPause). */
    public abstract void pauseApp();

    /** Shuts it down (onDestroy). */
    public abstract void destroyApp();

    /** An interstitial ad was loaded. */
    public void onAdLoaded() {
    }

    /** An interstitial ad was opened over the game. */
    public void onAdOpened() {
        // The ad covers the game, so the app pauses as it does in onPause.
        pauseApp();
    }

    /** The interstitial ad was closed. */
    public void onAdClosed() {
        // Resumes the app as onResume would once the game is visible again.
        startApp();
    }

    /** An interstitial ad failed to load. */
    public void onAdFailedToLoad() {
    }

    /** The user left the application from the ad. */
    public void onAdLeftApplication() {
    }
}
