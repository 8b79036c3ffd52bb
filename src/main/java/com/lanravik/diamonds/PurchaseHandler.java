/*
 * Runs the game with store hooks tied to an MActivity host. buyItem resolves an item id from
 * menuItems or dialogs, then drives the host's billing session through an in-app purchase: it asks
 * the billing service for a buy intent and launches it with request code 5. Known failures go to
 * the host's purchase listener as negative error codes, and other exceptions reach the host's game
 * session as a failed-purchase event. step runs the supplied callback whenever the inherited step
 * returns true, and isStoreReady defers to the host.
 */
package com.lanravik.diamonds;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

final class PurchaseHandler extends DiamondGame {
    private Runnable onPurchased;

    private MActivity activity2;

    PurchaseHandler(MActivity host, Runnable callback) {
        super();
        activity2 = host;
        onPurchased = callback;
    }

    @Override
    protected final void buyItem(int itemIndex) {
        MActivity source = activity2;
        String itemId = (String) menuItems.get(itemIndex);

        if (itemId == null) {
            // When menuItems yields null for the index, the id is taken from dialogs at the same
            // index.
            itemId = (String) dialogs.get(itemIndex);
        }

        // Without a billing session the call does nothing.
        if (source.billingHelper != null) {
            // The id is stored before the flow starts so that the outer catch can map it back to
            // an index.
            source.pendingSku = itemId;

            try {
                BillingSession helper = source.billingHelper;
                PurchaseCallback listener = source.purchaseUpdateListener;
                String payload = source.billingHelper.createPayload("inapp", itemId);
                // Any exception from here on, other than the two caught inside, falls to the outer
                // catch. Each inner failure path calls flagEndAsync to end the operation started
                // here.
                helper.checkNotDisposed();
                helper.checkSetupDone("launchPurchaseFlow");
                helper.startAsyncOperation("launchPurchaseFlow");

                if ("inapp".equals("subs") && !helper.subscriptionsSupported) {
                    BillingResult result = new BillingResult(-1009, "Subscriptions are not available.");
                    helper.flagEndAsync();
                    if (listener != null) {
                        listener.onPurchaseFinished(result, null);
                    }
                }
                else {
                    try {
                        // Log messages are built but never written
                        new StringBuilder("Constructing buy intent for ").append(itemId).append(", item type: ")
                            .append("inapp");
                        // The request passes billing API version 3, the app package, the item id,
                        // the item type and the payload built above.
                        Bundle buyIntentBundle = helper.service.getBuyIntent(3,
                            helper.context.getPackageName(), itemId, "inapp", payload);
                        int response = BillingSession.getResponseCode(buyIntentBundle);

                        // A nonzero response code is passed unchanged to the listener as the
                        // result code.
                        if (response != 0) {
                            new StringBuilder("Unable to buy item, Error response: ")
                                .append(BillingSession.getResponseDesc(response));
                            helper.flagEndAsync();
                            BillingResult result = new BillingResult(response, "Unable to buy item");
                            if (listener != null) {
                                listener.onPurchaseFinished(result, null);
                            }
                        }
                        else {
                            PendingIntent pendingIntent =
                                (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                            new StringBuilder("Launching buy intent for ").append(itemId)
                                .append(". Request code: 5");
                            // The request code, listener and item type are recorded on the session
                            // before launch, alongside the same request code 5 given to
                            // startIntentSenderForResult.
                            helper.requestCode = 5;
                            helper.purchaseListener = listener;
                            helper.purchaseItemType = "inapp";
                            // Passes an empty fill-in Intent with all flag values set to 0.
                            source.startIntentSenderForResult(pendingIntent.getIntentSender(), 5,
                                new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                Integer.valueOf(0));
                        }
                    }
                    catch (IntentSender.SendIntentException sendExc) {
                        sendExc.printStackTrace();
                        helper.flagEndAsync();
                        // Send failures report -1004, and remote failures below report -1001.
                        BillingResult result = new BillingResult(-1004, "Failed to send intent.");
                        if (listener != null) {
                            listener.onPurchaseFinished(result, null);
                        }
                    }
                    catch (RemoteException remoteExc) {
                        remoteExc.printStackTrace();
                        helper.flagEndAsync();
                        BillingResult result =
                            new BillingResult(-1001, "Remote exception while starting purchase flow");
                        if (listener != null) {
                            listener.onPurchaseFinished(result, null);
                        }
                    }
                }
            }
            catch (Exception exc) {
                if (source.gameSession != null) {
                    // The failure is dispatched as a two-element array holding the item's index
                    // and false.
                    int code = source.gameSession.findIndex(source.pendingSku);
                    source.gameSession
                        .dispatch(new Object[]{
                            new Integer(code),
                            new Boolean(false)});
                }
            }
        }
    }

    @Override
    public final boolean step() {
        // The inherited result is returned unchanged; the callback runs after every step that
        // returns true.
        final boolean shown = super.step();

        if (shown && onPurchased != null) {
            onPurchased.run();
        }

        return shown;
    }

    @Override
    public final boolean isStoreReady() {
        return activity2.isStoreReady();
    }
}
