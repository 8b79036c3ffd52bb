package com.lanravik.diamonds;

import java.util.List;

/**
 * Hears the end of consuming a list of purchases: one result per purchase, in the same order.
 */
interface ListCallback {
    /**
     * results.get(i) is the outcome of purchases.get(i); both lists have the same size.
     */
    void onConsumeFinished(List<Purchase> purchases, List<BillingResult> results);
}
