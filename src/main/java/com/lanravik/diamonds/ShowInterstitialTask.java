package com.lanravik.diamonds;

import com.google.android.gms.ads.InterstitialAd;

import java.util.concurrent.Callable;

/**
 * Shows the interstitial ad when one is loaded (result 1); otherwise asks for a new ad (result 0).
 * GameActivity.showInterstitial runs it on the UI thread.
 */
final class ShowInterstitialTask implements Callable<Integer> {
    private GameActivity activity;

    ShowInterstitialTask(GameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Integer call() {
        InterstitialAd ad = this.activity.interstitialAd;
        // The ad must be checked and shown on the UI thread, as the ads library requires.
        if (ad.isLoaded()) {
            ad.show();
            // 1 tells the caller that an ad was shown.
            return Integer.valueOf(1);
        }
        // Nothing is loaded, so a new ad is requested and 0 tells the caller that nothing showed
        // now.
        this.activity.requestAd();
        return Integer.valueOf(0);
    }
}
