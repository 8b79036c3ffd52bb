/*
 * Completes billing setup when the service binds. It stores the service interface on the shared
 * session, checks that version 3 in-app billing is supported and records whether subscriptions
 * are. Only after those checks does it set setupDone, and the listener gets one result per
 * connection. Any failure reports a nonzero code and leaves setupDone false.
 */
package com.lanravik.diamonds;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * The connection to the billing service. Once connected it checks that in-app billing version 3 is
 * supported, marks the session set up and tells the setup listener.
 */
final class BillingServiceConnection implements ServiceConnection {
    private BillingSession helper;
    private SetupListener listener;

    BillingServiceConnection(BillingSession helper, SetupListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // A late connection to a disposed session is ignored, so the session is not revived.
        if (this.helper.disposed) {
            return;
        }
        this.helper.service = IInAppBillingService.Stub.asInterface(binder);
        String packageName = this.helper.context.getPackageName();
        try {
            // A nonzero answer is passed through as the result code.
            int response = this.helper.service.isBillingSupported(3, packageName, "inapp");
            if (response != 0) {
                this.listener.onSetupFinished(new BillingResult(response, "Billing v3 is not supported."));
                return;
            }
            this.helper.subscriptionsSupported = this.helper.service.isBillingSupported(3, packageName, "subs") == 0;
        } catch (RemoteException e) {
            // -1001 is the session's own code, which getResponseDesc names "Remote exception".
            this.listener.onSetupFinished(new BillingResult(-1001, "Remote exception while setting up billing."));
            return;
        }
        this.helper.setupDone = true;
        this.listener.onSetupFinished(new BillingResult(0, "Setup successful."));
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Clears only the service; setupDone keeps its value.
        this.helper.service = null;
    }
}
