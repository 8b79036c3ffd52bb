package com.lanravik.diamonds;

/**
 * Hears the result of a query of the owned purchases.
 */
interface PurchasesListener {
    /**
     * A sku missing from the inventory is not owned.
     */
    void onPurchasesQueried(BillingResult result, Inventory inventory);
}
