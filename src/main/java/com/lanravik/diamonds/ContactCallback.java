/*
 * Hooks the contact flow calls into: building the multi-number choice, restarting contact picking
 * with code 2, posting manual number entry to the UI thread, and storing a picked number before
 * notifying acceptance.
 */
package com.lanravik.diamonds;

public class ContactCallback {
  private ContactPicker owner;

  public ContactCallback(ContactPicker owner) {
    this.owner = owner;
  }

  public ChoiceDialog createChoice(ContactPicker owner, String[] list) {
    return new ChoiceDialog(owner, list);
  }

  public void restartFlow(GameActivity activity) {
    activity.pickContact(2);
  }

  /**
   * The dialog is built on the UI thread because this may be called from elsewhere, such as an
   * activity result.
   */
  public void showNumberInput() {
    GameActivity activity = GameActivity.instance;
    activity.runOnUiThread(new NumberInputDialogRunnable(this.owner, activity));
  }

  public void onNumberSelected(String number) {
    // The normalized number is stored before notifyAccepted runs.
    this.owner.phoneNumber = ContactPicker.normalizeNumber(number);
    ContactPicker.notifyAccepted();
  }
}
