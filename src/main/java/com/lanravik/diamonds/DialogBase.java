package com.lanravik.diamonds;

import java.util.Vector;

/**
 * A porting-layer screen that is shown with Android dialogs. It holds commands (ShopItem) and
 * tells its listener which one the user chose. The statics act on the screen the SceneManager
 * shows; while another scene is current they find nothing and tell no one.
 */
public abstract class DialogBase extends Scene {
    /** The screen's commands, each a ShopItem. */
    public Vector commands = new Vector();
    /** Hears the chosen commands; null means no one hears them. */
    public Listener listener;

    /** Told of a command chosen on a screen, like a J2ME CommandListener. */
    public interface Listener {
        void commandAction(ShopItem command, DialogBase screen);
    }

    /**
     * Every static works through this, so only the screen that is current at the moment of the
     * call is searched or notified.
     */
    private static DialogBase shown() {
        Scene scene = SceneManager.instance.currentScene;
        return scene instanceof DialogBase ? (DialogBase) scene : null;
    }

    /**
     * The shown screen's first command of this kind (3 is cancel), or null. This only looks: the
     * dialogs use it to decide whether to offer a cancel button.
     */
    public static ShopItem findItemByKind(int kind) {
        DialogBase screen = shown();
        if (screen != null) {
            for (int i = 0; i < screen.commands.size(); i++) {
                // Anything but a ShopItem put into commands makes this cast throw
                // ClassCastException.
                ShopItem item = (ShopItem) screen.commands.elementAt(i);
                // The first match in insertion order wins when several commands share a kind.
                if (item.kind == kind) {
                    return item;
                }
            }
        }
        return null;
    }

    /** The shown screen's first command with this value (0 is its accept command), or null. */
    public static ShopItem findItemByValue(int value) {
        DialogBase screen = shown();
        if (screen != null) {
            for (int i = 0; i < screen.commands.size(); i++) {
                ShopItem item = (ShopItem) screen.commands.elementAt(i);
                if (item.value == value) {
                    return item;
                }
            }
        }
        return null;
    }

    /** Tells the listener that the shown screen's command of this kind was chosen. */
    public static void notifyCommand(int kind) {
        tell(findItemByKind(kind));
    }

    /** The user accepted the screen as it now is: tells the listener of its accept command. */
    public static void notifyAccepted() {
        // A shown screen without a command of value 0 ignores this, and so does a screen without a
        // listener.
        tell(findItemByValue(0));
    }

    /** An entry was picked from a list: the same as accepting the screen. */
    public static void finish() {
        // Both finish and notifyChanged end up here, so each fires the accept command (value 0)
        // and nothing else.
        notifyAccepted();
    }

    /** The screen's content was filled in (a picked image): the same as accepting the screen. */
    public static void notifyChanged() {
        notifyAccepted();
    }

    // A screen without that command, or without a listener, tells no one.
    private static void tell(ShopItem command) {
        // The screen is looked up again, so the command goes to the listener of whatever screen is
        // current now.
        DialogBase screen = shown();
        if (command != null && screen != null && screen.listener != null) {
            screen.listener.commandAction(command, screen);
        }
    }
}
