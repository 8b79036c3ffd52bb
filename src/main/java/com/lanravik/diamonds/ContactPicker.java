/*
 * Drives choosing a phone number. showDialog posts the manual-entry dialog with the shop item
 * whose value is 0. handleActivityResult takes the contact-pick result: a cancel falls back to
 * typed entry through the callback, and OK looks up every phone of the chosen person. Zero phones
 * gives an error dialog with retry, one is accepted at once, and several are offered in a list
 * with the first mobile number on top. Other result codes do nothing.
 */
package com.lanravik.diamonds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Contacts;

public final class ContactPicker extends BaseDialogData {
  public String phoneNumber;

  // Strips dashes and the +48 country prefix from a phone number.
  static String normalizeNumber(String number) {
    // Dashes go first, so "+48600-100-200" becomes "600100200", and "+4-8600" also loses its
    // prefix. Spaces and other characters stay.
    return number.replace("-", "").replace("+48", "");
  }

  public final void showDialog() {
    final GameActivity activity = GameActivity.instance;
    findItemByKind(3);
    findItemByValue(1);
    // buyItem must not be null, because the runnable reads its name when it runs.
    ShopItem buyItem = findItemByValue(0);

    activity.runOnUiThread(new ButtonInputDialogRunnable(this, activity, buyItem));
  }

  public final void handleActivityResult(int resultCode, Intent data, ContactCallback callback) {
    GameActivity activity = GameActivity.instance;

    if (resultCode == Activity.RESULT_CANCELED) {
      callback.showNumberInput();
    }
    else {
      if (resultCode == Activity.RESULT_OK) {
        // data.getData() is the picked contact's URI. A managed cursor is tied to the activity's
        // lifecycle.
        Cursor managedCursor = activity.managedQuery(data.getData(), null,
          null, null, null);
        if (managedCursor.moveToFirst()) {
          try {
            String personId = managedCursor.getString(managedCursor
              .getColumnIndex("_id"));

            ContentResolver cr = activity.getContentResolver();
            // Selects the phone rows whose person column equals the contact's _id.
            Cursor phones = cr.query(Contacts.Phones.CONTENT_URI,
              null, "person = ?",
              new String[] {personId}, null);

            int phonesCount = phones.getCount();
            switch (phonesCount) {
              case 0: {
                // No numbers: retry restarts contact picking, and cancel reports command 3.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(false).setTitle(activity.errorTitle).setMessage(activity.errorMessage)
                  .setPositiveButton(activity.retryText, new ContactRetryListener(callback, activity)).setNegativeButton(activity.negativeText, new ContactCancelListener());

                builder.show();
                break;
              }
              case 1:
                // The cursor starts before the first row, so it must be moved before reading.
                phones.moveToFirst();
                callback.onNumberSelected(phones.getString(phones
                  .getColumnIndexOrThrow("number")));
                break;
              default: {
                String[] numberArray = new String[phonesCount];
                // -1 means no mobile number has been seen yet.
                int defaultIndex = -1;

                // Starting before the first row, the loop visits every row, and its position
                // indexes the array.
                while (phones.moveToNext()) {
                  int pos = phones.getPosition();
                  numberArray[pos] = phones.getString(phones
                    .getColumnIndexOrThrow("number"));
                  if (defaultIndex < 0){
                    // A type value that is not numeric makes parseInt throw NumberFormatException,
                    // an IllegalArgumentException, which is caught below like a missing column.
                    int phoneType = Integer.parseInt(phones.getString(phones
                      .getColumnIndexOrThrow("type")));
                    if (phoneType == Contacts.Phones.TYPE_MOBILE) {
                      defaultIndex = pos;
                    }
                  }
                }
                // Move the first mobile number to the top of the list.
                if (defaultIndex > 0) {
                  String tmp = numberArray[defaultIndex];
                  numberArray[defaultIndex] = numberArray[0];
                  numberArray[0] = tmp;
                }

                ChoiceDialog choiceDialog = callback.createChoice(this, numberArray);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(activity.listTitle).setItems(numberArray, choiceDialog.positiveListener)
                           .setNegativeButton(activity.negativeText, choiceDialog.negativeListener).setOnCancelListener(choiceDialog.cancelListener);

                builder.show();
              }
            }
            phones.close();
          }
          catch (IllegalArgumentException expt) {
            // A missing column from getColumnIndexOrThrow or an unparsable type ends the flow with
            // command 3.
            notifyCommand(3);
          }
        }
        else {
          // The contact URI returned no row, so the flow ends with command 3.
          notifyCommand(3);
        }
      }
    }
  }
}
