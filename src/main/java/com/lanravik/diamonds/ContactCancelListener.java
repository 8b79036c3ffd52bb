/*
 * Negative-button handler that reports command 3 to ContactPicker.
 */
package com.lanravik.diamonds;

import android.content.DialogInterface;

final class ContactCancelListener implements DialogInterface.OnClickListener {
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    ContactPicker.notifyCommand(3);
  }
}
