/*
 * Handles a picked phone number by storing it, normalized, on the owner and reopening the picker's
 * dialog; a cancel instead restarts contact picking with request 3.
 */
package com.lanravik.diamonds;

final class ActionChoiceDialog extends ChoiceDialog
{
    private ContactPicker picker;

    public ActionChoiceDialog(ContactPicker picker, ContactPicker owner, String[] choices)
    {
        super(owner, choices);
        this.picker = picker;
    }

    @Override
    public final void onChoice(int choice)
    {
        if (choice >= 0)
        {
            this.owner.phoneNumber = ContactPicker.normalizeNumber(this.choices[choice]);
            this.picker.showDialog();
        }
        else
        {
            GameActivity.instance.pickContact(3);
        }
    }
}
