package com.lanravik.diamonds;

/**
 * Hears the end of consuming a consumable that was just bought. The game already had its answer when
 * the purchase finished, so nothing is left to report; a purchase that failed to consume stays owned
 * and is consumed after the next purchase query.
 */
final class ActivityBillingCallback implements BillingCallback {
    ActivityBillingCallback(GameActivity activity) {
        // The activity is not needed: there is nothing to report to it.
    }

    /**
     * Ignores both arguments, whether the consume succeeded or failed.
     */
    @Override
    public final void onConsumeFinished(Purchase purchase, BillingResult result) {
    }
}
