// Stand-in for the Google Play in-app billing service interface (API version 3), which is not
// available here: the calls BillingSession makes, as a plain Java interface (no AIDL). Stub turns the
// binder that a service connection receives into the interface; here that binder is a local Binder
// that carries the service object (StandInBillingService).
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    /** Returns 0 when the billing API version and item type are supported. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** RESPONSE_CODE, and when it is 0 the BUY_INTENT (a PendingIntent) that runs the purchase. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
        throws RemoteException;

    /**
     * RESPONSE_CODE, INAPP_PURCHASE_DATA_LIST (purchase JSONs), INAPP_DATA_SIGNATURE_LIST and, when
     * more pages follow, INAPP_CONTINUATION_TOKEN.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
        throws RemoteException;

    /** Returns 0 when the purchase with this token was consumed. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    final class Stub {
        private Stub() {
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            // A binder with no local interface gives null here; the generated AIDL Stub wraps it
            // in a proxy.
            return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }
    }
}
