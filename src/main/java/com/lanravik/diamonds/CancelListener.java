/*
 * Passes a dialog cancel to its ChoiceDialog as choice -1, the same value NegativeClickListener
 * sends, so cancel and the negative button act alike.
 */
package com.lanravik.diamonds;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener
{
    private ChoiceDialog choiceDialog;

    CancelListener(ChoiceDialog choiceDialog)
    {
        this.choiceDialog = choiceDialog;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface)
    {
        this.choiceDialog.onChoice(-1);
    }
}
