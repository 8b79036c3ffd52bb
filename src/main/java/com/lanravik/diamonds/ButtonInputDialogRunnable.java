/*
 * Builds a non-cancelable dialog. It holds a phone field seeded from the picker and a button
 * labelled with the shop item's name, and showDialog posts it to the UI thread. OK stores the
 * edited number through InputOkListener. The negative button only closes the dialog, and the item
 * button closes it and stores the number. None of these three paths calls notifyAccepted or
 * notifyCommand.
 */
package com.lanravik.diamonds;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class ButtonInputDialogRunnable implements Runnable {
  private GameActivity activity;
  private ContactPicker owner;
  private ShopItem item;

  ButtonInputDialogRunnable(ContactPicker owner, GameActivity activity, ShopItem item) {
    this.owner = owner;
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // The ScrollView keeps the field and the button reachable when the screen is too short for
    // both.
    ScrollView sv = new ScrollView(this.activity);
    sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    LinearLayout content = new LinearLayout(this.activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Centres the narrower children, such as the wrap-content item button, inside the full-width
    // column.
    content.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
    sv.addView(content);

    EditText edit = new EditText(this.activity);
    edit.setText(this.owner.phoneNumber);
    edit.setInputType(InputType.TYPE_CLASS_PHONE);
    edit.setSingleLine();
    // The field starts with phoneNumber and takes up to 20 typed characters.
    edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
    content.addView(edit);

    Button buy = new Button(this.activity);
    buy.setText(this.item.name);
    buy.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    buy.setGravity(Gravity.CENTER);
    content.addView(buy);

    // With setCancelable(false), the back key cannot close the dialog, so only its buttons can.
    // The dialog is created before the item button's listener because that listener needs the
    // dialog instance to dismiss it.
    AlertDialog dialog = new AlertDialog.Builder(this.activity).setCancelable(false)
      .setTitle(null).setView(sv)
      .setPositiveButton(this.activity.positiveText, new InputOkListener(this.owner, edit))
      .setNegativeButton(this.activity.negativeText, new NoOpClickListener()).create();

    // Pressing buy dismisses the dialog itself, then keeps the field's number.
    buy.setOnClickListener(new DismissOnClickListener(this.owner, dialog, edit));

    dialog.show();
  }

}
