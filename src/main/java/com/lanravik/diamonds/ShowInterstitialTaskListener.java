package com.lanravik.diamonds;

import java.util.List;

/**
 * Hears the end of consuming the consumables a purchase query found (GameActivity.consumePurchases).
 * Nothing is reported to the game: it hears about a purchase only as the answer to its own buy, which
 * ActivityPurchaseCallback gives. A purchase that failed to consume stays owned for the next query.
 */
final class ShowInterstitialTaskListener implements ListCallback {
    ShowInterstitialTaskListener(GameActivity activity) {
        // The activity is not needed: there is nothing to report to it.
    }

    /**
     * Both lists are ignored. A purchase left unconsumed is found again by the next query.
     */
    @Override
    public final void onConsumeFinished(List<Purchase> purchases, List<BillingResult> results) {
    }
}
