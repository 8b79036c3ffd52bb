/*
 * Click listener that passes the dialog's which index unchanged to ChoiceDialog.onChoice, so a
 * list item's position selects that entry of choices.
 */
package com.lanravik.diamonds;

import android.content.DialogInterface;

final class PositiveClickListener implements DialogInterface.OnClickListener
{
    private ChoiceDialog choiceDialog;

    PositiveClickListener(ChoiceDialog choiceDialog)
    {
        this.choiceDialog = choiceDialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which)
    {
        this.choiceDialog.onChoice(which);
    }
}
