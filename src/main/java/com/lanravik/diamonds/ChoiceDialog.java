/*
 * Turns a dialog result into an action for a ContactPicker that owns a list of phone numbers. A
 * non-negative index stores that entry, normalized, on the owner and finishes the picker; a
 * negative one asks GameActivity to pick a contact again with request 2. The constructor builds
 * the three listeners, each bound to this instance, so callers only attach them to a dialog.
 */
package com.lanravik.diamonds;

import android.content.DialogInterface;

class ChoiceDialog
{
    protected final ContactPicker owner;
    protected final String[] choices;
    public DialogInterface.OnClickListener positiveListener;
    public DialogInterface.OnClickListener negativeListener;
    public DialogInterface.OnCancelListener cancelListener;

    public ChoiceDialog(ContactPicker owner, String[] choices)
    {
        this.positiveListener = new PositiveClickListener(this);
        this.negativeListener = new NegativeClickListener(this);
        this.cancelListener = new CancelListener(this);
        this.owner = owner;
        this.choices = choices;
    }

    public void onChoice(int choice)
    {
        // -1 comes from the negative button and from cancel; any other value must be a valid index
        // into choices.
        if (choice >= 0)
        {
            this.owner.phoneNumber = ContactPicker.normalizeNumber(this.choices[choice]);
            ContactPicker.finish();
        }
        else
        {
            GameActivity.instance.pickContact(2);
        }
    }
}
