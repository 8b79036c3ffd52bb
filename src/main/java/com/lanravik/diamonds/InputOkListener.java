package com.lanravik.diamonds;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Reads the field text on OK.
 */
final class InputOkListener implements DialogInterface.OnClickListener {
  private EditText input;

  InputOkListener(EditText input) {
    this.input = input;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    this.input.getText().toString();
  }
}
