/*
 * Negative-button handler that reports command 3 to ChoiceData.
 */
package com.lanravik.diamonds;

import android.content.DialogInterface;

final class ChoiceCancelListener implements DialogInterface.OnClickListener {
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    ChoiceData.notifyCommand(3);
  }
}
