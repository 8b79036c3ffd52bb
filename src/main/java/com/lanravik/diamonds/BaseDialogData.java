/*
 * Abstract, empty subclass of DialogBase that ChoiceData and ContactPicker extend.
 */
package com.lanravik.diamonds;

public abstract class BaseDialogData extends DialogBase {
}
