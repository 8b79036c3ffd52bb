/*
 * Plain-text version of the phone entry dialog: no phone input type is set, so the default
 * keyboard is used. OK stores the number and calls notifyAccepted, and a cancel button is offered
 * only when findItemByKind(3) returns an item.
 */
package com.lanravik.diamonds;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.widget.EditText;

final class PhoneInputDialogRunnable implements Runnable {
  private GameActivity activity;
  private ContactPicker owner;

  PhoneInputDialogRunnable(ContactPicker owner, GameActivity activity) {
    this.owner = owner;
    this.activity = activity;
  }

  @Override
  public final void run() {
    EditText edit = new EditText(this.activity);
    edit.setText(this.owner.phoneNumber);
    edit.setSingleLine();
    // The field starts with phoneNumber and takes up to 20 typed characters.
    edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });

    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity).setCancelable(false)
      .setTitle(null).setView(edit)
      .setPositiveButton(this.activity.positiveText, new PhoneInputOkListener(this.owner, edit));

    if (ContactPicker.findItemByKind(3) != null) {
      builder.setNegativeButton(this.activity.negativeText, new PhoneInputCancelListener());
    }

    builder.show();
  }

}
