package com.lanravik.diamonds;

/**
 * A command on a porting-layer screen (DialogBase). kind says what it does, as J2ME's command
 * types: 3 is cancel. value tells a screen's commands apart: 0 is the command that accepts the
 * screen (ContactPicker labels its button with it).
 */
public final class ShopItem {
    /** The label shown for the command. */
    public String name;
    /**
     * 3 marks cancel: PhoneInputDialogRunnable shows a Cancel button only when such a command
     * exists.
     */
    public int kind;
    public int value;
}
