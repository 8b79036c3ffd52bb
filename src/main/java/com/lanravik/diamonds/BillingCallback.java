package com.lanravik.diamonds;

/**
 * Hears the end of consuming a single purchase.
 */
interface BillingCallback {
    /**
     * Posted to the main thread by BillingSession.consumeAsync; a result code of 0 means consumed.
     */
    void onConsumeFinished(Purchase purchase, BillingResult result);
}
