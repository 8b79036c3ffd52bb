package com.lanravik.diamonds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the billing service's "purchases updated" broadcast and hands it to the activity, which
 * queries the purchases again.
 */
final class CallbackReceiver extends BroadcastReceiver {
    private GameActivity activity;

    CallbackReceiver(GameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The intent's extras are ignored: any broadcast reaching this receiver triggers the same
        // requery.
        this.activity.onFired();
    }
}
