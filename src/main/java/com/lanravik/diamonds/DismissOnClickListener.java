package com.lanravik.diamonds;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

/**
 * The dismiss happens before the field's number is kept in the picker; the EditText stays
 * readable after its dialog closes.
 */
final class DismissOnClickListener implements View.OnClickListener {
  private ContactPicker owner;
  private AlertDialog dialog;
  private EditText input;

  DismissOnClickListener(ContactPicker owner, AlertDialog dialog, EditText input) {
    this.owner = owner;
    this.dialog = dialog;
    this.input = input;
  }

  @Override
  public final void onClick(View view) {
    this.dialog.dismiss();
    this.owner.phoneNumber = ContactPicker.normalizeNumber(this.input.getText().toString());
  }
}
