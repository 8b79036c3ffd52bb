package com.lanravik.diamonds;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Reads the entered text, then calls ensureDefaults.
 */
final class PhoneInputOkListener implements DialogInterface.OnClickListener {
  private EditText edit;

  PhoneInputOkListener(EditText paramEditText) {
    this.edit = paramEditText;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    this.edit.getText().toString();
    ContactPicker.ensureDefaults();
  }
}
