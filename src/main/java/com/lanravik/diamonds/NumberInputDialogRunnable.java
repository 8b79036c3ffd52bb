/*
 * Shows manual phone entry after a cancelled contact pick, seeded with the stored number. OK
 * normalizes and stores the entry, then calls notifyAccepted, and cancel reports command 3.
 */
package com.lanravik.diamonds;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

final class NumberInputDialogRunnable implements Runnable {
  private GameActivity activity;
  private ContactPicker owner;

  NumberInputDialogRunnable(ContactPicker owner, GameActivity activity) {
    this.owner = owner;
    this.activity = activity;
  }

  @Override
  public final void run() {
    EditText edit = new EditText(this.activity);
    edit.setText(this.owner.phoneNumber);
    // The phone input type brings up a dialling keypad.
    edit.setInputType(InputType.TYPE_CLASS_PHONE);
    edit.setSingleLine();
    // Room for an international number with dashes, as in the other input dialogs.
    edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });

    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity).setCancelable(false)
      .setTitle(null).setView(edit)
      .setPositiveButton(this.activity.positiveText, new NumberInputOkListener(this.owner, edit));

    // Cancel appears only when findItemByKind(3) returns an item. Because the dialog is
    // non-cancelable, OK is otherwise the only way out.
    if (ContactPicker.findItemByKind(3) != null) {
      builder.setNegativeButton(this.activity.negativeText, new NumberInputCancelListener());
    }

    builder.show();
  }

}
