package com.lanravik.diamonds;

/**
 * The launcher: starts the game with its settings. There is no billing key, so the store is never
 * ready and every purchase fails.
 */
public final class MActivity extends GameActivity {
    /** The SKU of the purchase under way. */
    public String pendingSku;

    @Override
    public void initGame() {
        // Each drawn frame is shown on the layout's view.
        gameSession = new PurchaseHandler(this, new Runnable() {
            @Override
            public void run() {
                // Frames that come while there is no view are dropped.
                if (gameView != null) {
                    gameView.present(GameEngine.canvas.bitmapA);
                }
            }
        });
        layoutResId = R.layout.main;
        viewId = R.id.gameView;
        prefsKey = "DIA2MYD";
        billingEnabled = true;
        adsEnabled = true;
        // Google's sample interstitial unit: the game's own unit id is not known here.
        adUnitId = "ca-app-pub-3940256099942544/1033173712";
        positiveText = getString(R.string.positive_text);
        negativeText = getString(R.string.negative_text);
        retryText = getString(R.string.retry_text);
        errorTitle = getString(R.string.error_title);
        errorMessage = getString(R.string.error_message);
        listTitle = getString(R.string.list_title);
    }

    /** True once the billing helper is set up. */
    public boolean isStoreReady() {
        // False both without a helper and while its setup has not finished.
        return billingHelper != null && billingHelper.setupDone;
    }
}
