/*
 * When OK is pressed, copies each item's checked state from the views built by
 * ChoiceDialogRunnable back into the shared ChoiceData, then calls notifyAccepted.
 */
package com.lanravik.diamonds;

import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

final class ChoiceClickListener implements DialogInterface.OnClickListener {
  private ChoiceDialogRunnable owner;
  private LinearLayout layout;

  ChoiceClickListener(ChoiceDialogRunnable owner, LinearLayout layout) {
    this.owner = owner;
    this.layout = layout;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // The views read here must match the ones built for the same type. Type 1 keeps a RadioGroup
    // as the layout's first child, and type 2 puts the checkboxes straight in the layout, both in
    // item order. Other types copy nothing but still notify.
    switch (this.owner.data.type) {
      case 1:
        RadioGroup rgroup = (RadioGroup)this.layout.getChildAt(0);

        for (int i = 0; i < this.owner.data.items.size(); i++) {
          CompoundButton button = (CompoundButton)rgroup.getChildAt(i);
          // checked must hold at least items.size() entries, because Vector.set throws past its
          // size.
          this.owner.data.checked.set(i, Boolean.valueOf(button.isChecked()));
        }
        break;
      case 2:
        for (int i = 0; i < this.owner.data.items.size(); i++) {
          CompoundButton button = (CompoundButton)this.layout.getChildAt(i);
          this.owner.data.checked.set(i, Boolean.valueOf(button.isChecked()));
        }
        break;
    }
    ChoiceData.notifyAccepted();
  }
}
