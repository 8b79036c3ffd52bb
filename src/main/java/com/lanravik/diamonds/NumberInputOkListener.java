package com.lanravik.diamonds;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Reads the number text, then calls ensureDefaults.
 */
final class NumberInputOkListener implements DialogInterface.OnClickListener {
  private EditText edit;

  NumberInputOkListener(EditText paramEditText) {
    this.edit = paramEditText;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    this.edit.getText().toString();
    ContactPicker.ensureDefaults();
  }
}
