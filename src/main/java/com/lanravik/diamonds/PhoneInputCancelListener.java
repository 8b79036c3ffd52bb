/*
 * Negative button of the plain phone-entry dialog, reporting command 3 to ContactPicker.
 */
package com.lanravik.diamonds;

import android.content.DialogInterface;

final class PhoneInputCancelListener implements DialogInterface.OnClickListener {
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    ContactPicker.notifyCommand(3);
  }
}
