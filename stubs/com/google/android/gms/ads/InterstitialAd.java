// Stand-in for the Google Mobile Ads InterstitialAd (the ads SDK is not available here): no ad is
// fetched or drawn. loadAd reports the ad loaded, and show reports it opened, prints a line and
// reports it closed; each report is posted to the main thread, as the real service reports on it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Every load succeeds and the request is ignored; the SDK can report onAdFailedToLoad.
        mainThread.post(() -> {
            loaded = true;
            if (listener != null) {
                listener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        mainThread.post(() -> {
            if (listener != null) {
                listener.onAdOpened();
                System.out.println("Interstitial " + adUnitId + " opened, now closed");
                listener.onAdClosed();
            }
        });
    }
}
