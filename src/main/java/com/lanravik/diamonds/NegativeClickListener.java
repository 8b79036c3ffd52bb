/*
 * Click listener for a negative button; it ignores which button index came in and always reports
 * -1, the cancel value, to its ChoiceDialog.
 */
package com.lanravik.diamonds;

import android.content.DialogInterface;

final class NegativeClickListener implements DialogInterface.OnClickListener
{
    private ChoiceDialog choiceDialog;

    NegativeClickListener(ChoiceDialog choiceDialog)
    {
        this.choiceDialog = choiceDialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which)
    {
        this.choiceDialog.onChoice(-1);
    }
}
