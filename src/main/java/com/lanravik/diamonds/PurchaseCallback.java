package com.lanravik.diamonds;

/**
 * Hears the end of a purchase flow. The purchase is null when the result is a failure.
 */
interface PurchaseCallback {
    /**
     * Implementations must expect a null purchase with every failed result.
     */
    void onPurchaseFinished(BillingResult result, Purchase purchase);
}
