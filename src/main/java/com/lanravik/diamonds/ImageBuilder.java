package com.lanravik.diamonds;

import com.google.android.gms.ads.AdListener;

/**
 * A listener for interstitial ad events.
 * This class handles the lifecycle of ads and notifies the game session.
 */
final class ImageBuilder extends AdListener {
    private GameActivity activity;

    /**
     * Constructor to initialize the listener.
     *
     * @param activity The main game activity.
     */
    ImageBuilder(GameActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onAdClosed() {
        // Every callback requires activity.gameSession to be set; a null session throws.
        Midlet session = this.activity.gameSession;
        session.onDestroy();
        // Loads the next interstitial after one closes, so that one is ready for the next show.
        this.activity.requestAd();
    }

    @Override
    public final void onAdFailedToLoad(int i) {
        Midlet session = this.activity.gameSession;
        session.onResume();
    }

    @Override
    public final void onAdLeftApplication() {
        Midlet session = this.activity.gameSession;
        session.onShutdown();
    }

    @Override
    public final void onAdLoaded() {
        Midlet session = this.activity.gameSession;
        session.onStartup();
    }

    @Override
    public final void onAdOpened() {
        Midlet session = this.activity.gameSession;
        session.onPause();
    }
}
