/*
 * OK button of manual number entry. The number is stored before notifyAccepted, so anything
 * reacting to acceptance sees the new value.
 */
package com.lanravik.diamonds;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Keeps the typed number, normalized, in the picker, then calls notifyAccepted.
 */
final class NumberInputOkListener implements DialogInterface.OnClickListener {
  private ContactPicker owner;
  private EditText edit;

  NumberInputOkListener(ContactPicker owner, EditText edit) {
    this.owner = owner;
    this.edit = edit;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    this.owner.phoneNumber = ContactPicker.normalizeNumber(this.edit.getText().toString());
    ContactPicker.notifyAccepted();
  }
}
