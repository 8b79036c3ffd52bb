package com.lanravik.diamonds;

import java.util.Collections;

/**
 * Hears the end of a purchase flow and gives the game its answer: the bought item's id with true,
 * or the pending item's id with false. A bought consumable (an item of menuItems) is then consumed.
 */
final class ActivityPurchaseCallback implements PurchaseCallback {
    private GameActivity activity;

    ActivityPurchaseCallback(GameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPurchaseFinished(BillingResult result, Purchase purchase) {
        Midlet session = this.activity.gameSession;
        // With no game session the result is dropped and nothing is consumed.
        if (session == null) {
            return;
        }
        if (result.isFailure()) {
            // The purchase is null on failure, so the item is the one PurchaseHandler noted.
            int id = session.findIndex(((MActivity) this.activity).pendingSku);
            session.dispatch(new Object[]{Integer.valueOf(id), Boolean.valueOf(false)});
            return;
        }
        session.dispatch(new Object[]{Integer.valueOf(session.findIndex(purchase.sku)), Boolean.valueOf(true)});
        // Only the first matching menu item counts; a sku that is not among menuItems is never
        // consumed.
        for (int i = 0; i < session.menuItems.size(); i++) {
            if (purchase.sku.equals(session.menuItems.valueAt(i))) {
                // A consume that fails leaves the purchase owned; the next purchase query
                // consumes it through GameActivity.consumePurchases.
                try {
                    BillingSession helper = this.activity.billingHelper;
                    // handleActivityResult ended the purchase operation before this listener ran,
                    // so the consume can start; consumeAsync ends it.
                    helper.checkNotDisposed();
                    helper.startAsyncOperation("consume");
                    helper.consumeAsync(Collections.singletonList(purchase), this.activity.queryListener, null);
                } catch (Exception ignored) {
                }
                break;
            }
        }
    }
}
