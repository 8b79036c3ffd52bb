/*
 * Negative button of manual number entry, reporting command 3 to ContactPicker.
 */
package com.lanravik.diamonds;

import android.content.DialogInterface;

final class NumberInputCancelListener implements DialogInterface.OnClickListener {
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    ContactPicker.notifyCommand(3);
  }
}
