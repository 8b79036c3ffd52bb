package com.lanravik.diamonds;

import android.content.IntentFilter;

/**
 * A listener for billing service setup completion.
 * This class triggers the registration of the purchase receiver on success.
 */
final class BillingSetupListener implements SetupListener {
    private GameActivity activity;

    /**
     * Constructor to initialize the listener.
     *
     * @param activity The main game activity.
     */
    BillingSetupListener(GameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSetupFinished(BillingResult result) {
        // The receiver is registered only when setup succeeded and onDestroy has not already
        // cleared the helper. onDestroy unregisters it.
        if (result.isSuccess() && this.activity.billingHelper != null) {
            this.activity.purchaseReceiver = new CallbackReceiver(this.activity);
            IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            this.activity.registerReceiver(this.activity.purchaseReceiver, filter);
            try {
                // The initial purchase query; PurchaseFinishedListener receives the result and
                // consumes purchases.
                this.activity.billingHelper.queryPurchasesAsync(this.activity.purchaseListener);
            } catch (Exception e) {
                // Ignore.
            }
        }
    }
}
