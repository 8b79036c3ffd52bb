package com.lanravik.diamonds;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

/**
 * The dismiss happens before the field is read; the EditText stays readable after its dialog
 * closes.
 */
final class DismissOnClickListener implements View.OnClickListener {
  private AlertDialog dialog;
  private EditText input;

  DismissOnClickListener(AlertDialog dialog, EditText input) {
    this.dialog = dialog;
    this.input = input;
  }

  @Override
  public final void onClick(View paramView) {
    this.dialog.dismiss();
    this.input.getText().toString();
  }
}
