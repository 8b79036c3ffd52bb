/*
 * Builds the choice dialog from ChoiceData. Type 1 becomes a RadioGroup of radio buttons and type
 * 2 a column of checkboxes, each seeded from checked. The content layout is handed to
 * ChoiceClickListener, which reads the states back by child index when OK is pressed. The dialog
 * cannot be closed with back.
 */
package com.lanravik.diamonds;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

final class ChoiceDialogRunnable implements Runnable {
  private GameActivity activity;
  final ChoiceData data;

  ChoiceDialogRunnable(ChoiceData data, GameActivity activity) {
    this.data = data;
    this.activity = activity;
  }

  @Override
  public final void run() {
    ScrollView sv = new ScrollView(this.activity);
    sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    LinearLayout content = new LinearLayout(this.activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    sv.addView(content);

    // Types other than 1 and 2 add no views, leaving a dialog with only its title and buttons.
    switch (this.data.type) {
      case 1:
        RadioGroup rgroup = new RadioGroup(this.activity);
        rgroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < this.data.items.size(); i++) {
          RadioButton button = new RadioButton(this.activity);
          // Each id equals its item index, so ids are unique within the group.
          button.setId(i);
          // An item with an image shows that bitmap as the button background and gets no label;
          // otherwise the item string becomes the label.
          if (this.data.images.get(i) != null) {
            boolean hasText = this.data.items.get(i) != null
              && ((String) this.data.items.get(i)).length() > 0;
            BitmapDrawable drawable = new BitmapDrawable(((BitmapWrapper) this.data.images.get(i)).bitmap);
            button.setBackgroundDrawable(drawable);
          }
          else {
            button.setText((CharSequence) this.data.items.get(i));
          }
          button.setChecked(((Boolean) this.data.checked.get(i)).booleanValue());
          // Adding at index i keeps child order equal to item order, which ChoiceClickListener
          // depends on.
          rgroup.addView(button, i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        content.addView(rgroup);

        break;
      case 2:

        for (int i = 0; i < this.data.items.size(); i++) {
          CheckBox button = new CheckBox(this.activity);
          button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
          button.setId(i);
          button.setText((CharSequence) this.data.items.get(i));
          this.data.images.get(i);
          button.setChecked(((Boolean) this.data.checked.get(i)).booleanValue());
          content.addView(button);
        }
        break;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity)
      .setCancelable(false)
      .setTitle(this.data.title)
    .setView(sv).setPositiveButton(this.activity.positiveText, new ChoiceClickListener(this, content));

    // A negative button appears only when findItemByKind(3) returns an item; without it, OK is the
    // only way out.
    if (ChoiceData.findItemByKind(3) != null) {
      builder.setNegativeButton(this.activity.negativeText, new ChoiceCancelListener());
    }

    builder.show();
  }
}
