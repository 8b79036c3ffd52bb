package com.lanravik.diamonds;

/**
 * A listener for game purchase information updates.
 * Updates the local inventory and initiates purchase consumption.
 */
final class PurchaseFinishedListener implements PurchasesListener {
    private GameActivity activity;

    /**
     * Constructor to initialize the listener.
     *
     * @param activity The main game activity.
     */
    PurchaseFinishedListener(GameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPurchasesQueried(BillingResult result, Inventory inventory) {
        // Stores the inventory only when the query did not fail and the helper is still live.
        // consumePurchases then uses it and clears it.
        if (this.activity.billingHelper != null && !result.isFailure()) {
            this.activity.purchaseInventory = inventory;
            this.activity.consumePurchases();
        }
    }
}
