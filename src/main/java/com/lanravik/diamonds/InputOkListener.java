/*
 * Positive button of the item-button dialog. Unlike the other OK listeners here, it stores the
 * number without calling notifyAccepted.
 */
package com.lanravik.diamonds;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Keeps the field's number, normalized, in the picker on OK.
 */
final class InputOkListener implements DialogInterface.OnClickListener {
  private ContactPicker owner;
  private EditText input;

  InputOkListener(ContactPicker owner, EditText input) {
    this.owner = owner;
    this.input = input;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    this.owner.phoneNumber = ContactPicker.normalizeNumber(this.input.getText().toString());
  }
}
