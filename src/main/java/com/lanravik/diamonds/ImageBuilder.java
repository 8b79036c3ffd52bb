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
        this.activity.gameSession.onAdClosed();
        // Loads the next interstitial after one closes, so that one is ready for the next show.
        this.activity.requestAd();
    }

    @Override
    public final void onAdFailedToLoad(int i) {
        this.activity.gameSession.onAdFailedToLoad();
    }

    @Override
    public final void onAdLeftApplication() {
        this.activity.gameSession.onAdLeftApplication();
    }

    @Override
    public final void onAdLoaded() {
        this.activity.gameSession.onAdLoaded();
    }

    @Override
    public final void onAdOpened() {
        this.activity.gameSession.onAdOpened();
    }
}
