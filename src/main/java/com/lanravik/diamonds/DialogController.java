/*
 * Connects a ContactPicker to the ContactCallback flow. Choices become ActionChoiceDialog
 * instances bound to the same picker, and number input and a selected number both end in the
 * picker's dialog. A restart asks the activity for request 3.
 */
package com.lanravik.diamonds;

public final class DialogController extends ContactCallback
{
    private ContactPicker picker;

    public DialogController(ContactPicker picker)
    {
        super(picker);
        this.picker = picker;
    }

    @Override
    public final ChoiceDialog createChoice(ContactPicker owner, String[] choices)
    {
        return new ActionChoiceDialog(this.picker, owner, choices);
    }

    @Override
    public final void showNumberInput()
    {
        this.picker.showDialog();
    }

    @Override
    public final void onNumberSelected(String number)
    {
        this.picker.phoneNumber = ContactPicker.normalizeNumber(number);
        this.picker.showDialog();
    }

    @Override
    public final void restartFlow(GameActivity activity)
    {
        activity.pickContact(3);
    }
}
