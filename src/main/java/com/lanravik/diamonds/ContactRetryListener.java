/*
 * Retry button of the no-numbers error dialog; it restarts contact picking through
 * callback.restartFlow, which calls pickContact(2).
 */
package com.lanravik.diamonds;

import android.content.DialogInterface;

final class ContactRetryListener implements DialogInterface.OnClickListener {
  private ContactCallback callback;
  private GameActivity activity;

  ContactRetryListener(ContactCallback callback, GameActivity activity) {
    this.callback = callback;
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    this.callback.restartFlow(this.activity);
  }
}
