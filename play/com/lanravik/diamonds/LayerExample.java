/*
 * One Robolectric test builds MActivity and registers an in-process contacts provider under the
 * old Contacts authority. It then calls each layer entry point in turn and prints what came back
 * instead of asserting. The static helpers share activity and heard: begin or show installs a
 * scene whose commands are appended to heard, and each step clears heard first, so each printed
 * list covers one action. Dialog state is read from the latest AlertDialog, and idle drains the
 * main looper so that posted dialog work runs before anything is printed.
 */
package com.lanravik.diamonds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Contacts;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the caller's part for the porting layer's own entry points (contact picker, list and
 * number dialogs, image, photo and billing results, keys, SKU labels) once, and prints each result.
 * Its statics are the helpers PortingLayerTest uses.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LayerExample {
    /** People 1 to 3 and their numbers {person, number, type}; type 2 is mobile, person 3 has none. */
    static final String[][] PHONES = {{"1", "+48600-100-200", "2"}, {"2", "22-111", "1"}, {"2", "600-222", "2"}, {"2", "600-333", "2"}};

    /** The contacts provider of the old Contacts API: people/ID, and phones by "person = ?". */
    public static class ContactsProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Any path under /people, such as /people/2, is a person lookup; every other query is
            // treated as a phones query.
            if (uri.getPath().startsWith("/people")) {
                MatrixCursor people = new MatrixCursor(new String[] {"_id"});
                // A numeric ID above 3 gives an empty cursor: people/3 yields one row and people/4
                // none. A non-numeric last segment throws NumberFormatException.
                if (Integer.parseInt(uri.getLastPathSegment()) <= 3) {
                    people.addRow(new Object[] {uri.getLastPathSegment()});
                }
                return people;
            }
            MatrixCursor phones = new MatrixCursor(new String[] {"person", "number", "type"});
            for (String[] row : PHONES) {
                // args[0] is the person ID from the selection, so a phones query without args
                // throws. Person "2" matches three rows and person "3" matches none.
                if (row[0].equals(args[0])) {
                    phones.addRow(row);
                }
            }
            return phones;
        }

        /**
         * Returning true marks the provider as created; the remaining methods answer nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /**
     * Replaced by each begin; every helper below acts on this instance.
     */
    static MActivity activity;
    /** The names of the commands the current screen's listener heard. */
    static final List<String> heard = new ArrayList<>();

    /** Creates the activity (no game thread runs), registers the contacts and shows the screen. */
    static <T extends Scene> T begin(T screen) {
        // Statics are reset before the activity is built, so it starts as a fresh process would.
        Player.reset();
        // Only create() runs; the activity is never started or resumed.
        activity = Robolectric.buildActivity(MActivity.class).create().get();
        // Registering under Contacts.AUTHORITY routes the activity's Contacts queries to
        // ContactsProvider.
        Robolectric.buildContentProvider(ContactsProvider.class).create(Contacts.AUTHORITY);
        return show(screen);
    }

    /** Makes the scene current; a DialogBase gets the commands Send (accept) and Back (cancel). */
    static <T extends Scene> T show(T scene) {
        if (scene instanceof DialogBase) {
            DialogBase screen = (DialogBase) scene;
            screen.commands.add(item("Send", 4, 0));
            screen.commands.add(item("Back", 3, 1));
            // Only the command's name is recorded; the second argument is ignored.
            screen.listener = (command, s) -> heard.add(command.name);
        }
        SceneManager.instance.currentScene = scene;
        // Cleared after installing, so nothing from the previous scene carries over.
        heard.clear();
        return scene;
    }

    static ShopItem item(String name, int kind, int value) {
        ShopItem item = new ShopItem();
        item.name = name;
        item.kind = kind;
        item.value = value;
        return item;
    }

    /** pickContact(code), then the picker answers with the result and person (null: no data). */
    static void answer(int code, int result, String person) {
        activity.pickContact(code);
        // The intent pickContact started is taken from the shadow's queue and sent back with
        // receiveResult, under the request code it was started with.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        // For person "2" the data URI is People.CONTENT_URI plus "/2", whose path /people/2 the
        // provider's person branch answers.
        Intent data = person == null ? null : new Intent().setData(Uri.withAppendedPath(Contacts.People.CONTENT_URI, person));
        shadowOf(activity).receiveResult(asked, result, data);
        // Dialogs and callbacks posted to the main looper run here, before the caller inspects
        // them.
        idle();
    }

    /** The request code of the picker started since, or -1. */
    static int restarted() {
        // Taking the entry removes it from the queue, so a second call with nothing new started
        // gives -1.
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        return next == null ? -1 : next.requestCode;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void click(int which) {
        // getButton gives null for a button the dialog lacks, which makes this throw.
        dialog().getButton(which).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views of the type in the latest dialog's own view, in order. */
    static <T extends View> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        // The walk is depth-first and adds a parent before its children, so index 0 is the first
        // matching view in layout order.
        collect(shadowOf(dialog()).getView(), type, found);
        return found;
    }

    static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // A view that is not a ViewGroup fails the condition at once and has no children to visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    /** A list dialog's data: items a, b, c, the last one checked. */
    static ChoiceData choices(int type) {
        ChoiceData data = new ChoiceData();
        data.type = type;
        data.title = "Pick";
        data.items = new Vector<>(Arrays.asList("a", "b", "c"));
        // Each of the three vectors has one entry per item, indexed alike.
        data.images = new Vector<>(Arrays.asList(null, null, null));
        data.checked = new Vector<>(Arrays.asList(false, false, true));
        return data;
    }

    /** The texts of the latest dialog's buttons that show. */
    static List<String> buttons() {
        List<String> texts = new ArrayList<>();
        // Only the positive and negative buttons are reported; a neutral button is never listed.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog().getButton(which);
            // Missing or hidden buttons are skipped, so a one-button dialog gives a one-element
            // list.
            if (button != null && button.getVisibility() == View.VISIBLE) {
                texts.add(button.getText().toString());
            }
        }
        return texts;
    }

    /** Presses and releases the key; returns what the key scene heard. */
    static List<String> key(int code) {
        heard.clear();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // Copied because the next key call clears heard.
        return new ArrayList<>(heard);
    }

    /** An InputScene that writes the keys it hears into heard. */
    static InputScene keyScene() {
        return new InputScene() {
            @Override
            public void onKeyPressed(int keyCode) {
                heard.add("pressed " + keyCode);
            }

            @Override
            public void onKeyReleased(int keyCode) {
                heard.add("released " + keyCode);
            }
        };
    }

    @Test
    public void run() {
        // The picker leaves its phones cursor open; the leak warnings would bury the results.
        dalvik.system.CloseGuard.setEnabled(false);
        ContactPicker picker = begin(new ContactPicker());
        // Person 1 owns exactly one PHONES row.
        answer(2, Activity.RESULT_OK, "1");
        System.out.println("code 2, one number: heard " + heard + ", phoneNumber " + picker.phoneNumber);
        heard.clear();
        answer(3, Activity.RESULT_OK, "1");
        System.out.println("code 3, one number: dialog field " + all(EditText.class).get(0).getText() + ", button " + all(Button.class).get(0).getText() + ", " + buttons());
        // Person 2 has three numbers, so the result comes up as a list; clickOnItem(2) below picks
        // "600-333".
        answer(2, Activity.RESULT_OK, "2");
        System.out.println("code 2, several numbers: list " + Arrays.toString(shadowOf(dialog()).getItems()));
        shadowOf(dialog()).clickOnItem(2);
        idle();
        System.out.println("  picked the third: heard " + heard + ", phoneNumber " + picker.phoneNumber);
        heard.clear();
        // Person 3 exists, since 3 is at most 3, but has no phone rows, so the phones cursor is
        // empty.
        answer(2, Activity.RESULT_OK, "3");
        System.out.println("code 2, no number: " + shadowOf(dialog()).getTitle() + ": " + shadowOf(dialog()).getMessage() + " " + buttons());
        // restarted reads the picker intent that the positive button started; the negative click
        // then goes to the scene.
        click(DialogInterface.BUTTON_POSITIVE);
        System.out.println("  Retry: picker started with code " + restarted());
        click(DialogInterface.BUTTON_NEGATIVE);
        System.out.println("  Cancel: heard " + heard);
        heard.clear();
        // A cancel carries null data, so there is no person to look up.
        answer(2, Activity.RESULT_CANCELED, null);
        System.out.println("code 2, cancel: number input, field " + all(EditText.class).get(0).getText() + " " + buttons());
        click(DialogInterface.BUTTON_POSITIVE);
        System.out.println("  OK: heard " + heard);

        // show makes the data the current scene, so the listener it installs records the command
        // the OK button sends.
        ChoiceData data = show(choices(1));
        new ChoiceDialogRunnable(data, activity).run();
        // Index 0 is item "a", because collect keeps layout order.
        all(CompoundButton.class).get(0).setChecked(true);
        click(DialogInterface.BUTTON_POSITIVE);
        System.out.println("list type 1 (radio buttons), first checked, OK: checked " + data.checked + ", heard " + heard);
        data = show(choices(2));
        new ChoiceDialogRunnable(data, activity).run();
        all(CompoundButton.class).get(1).setChecked(true);
        click(DialogInterface.BUTTON_POSITIVE);
        System.out.println("list type 2 (check boxes), second checked, OK: checked " + data.checked + ", heard " + heard);

        picker = show(new ContactPicker());
        // Preset before the dialog runs so the printed field shows whether the number is carried
        // into it.
        picker.phoneNumber = "600111222";
        new PhoneInputDialogRunnable(picker, activity).run();
        System.out.println("phone input: field " + all(EditText.class).get(0).getText() + " " + buttons());
        heard.clear();
        click(DialogInterface.BUTTON_NEGATIVE);
        System.out.println("  Cancel: heard " + heard);

        ImageScreen image = show(new ImageScreen());
        Intent picture = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
        // Calling onActivityResult directly skips the shadow's started-activity queue; request
        // code 1 reaches the image path.
        activity.onActivityResult(1, Activity.RESULT_OK, picture);
        System.out.println("code 1, image: screen " + image.width + "x" + image.height + ", heard " + heard);
        // The second delivery happens after the size is set to 50x80; the print then reads the
        // canvas dimensions.
        image.width = 50;
        image.height = 80;
        activity.onActivityResult(1, Activity.RESULT_OK, picture);
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        System.out.println("  again into 50x80: " + image.canvas.getWidth() + "x" + image.canvas.getHeight() + "; then a cancel: heard " + heard);

        show(keyScene());
        PhotoCapture capture = new PhotoCapture();
        Bundle extras = new Bundle();
        // A 4x3 bitmap gives known dimensions to compare with capture.photo.
        extras.putParcelable("data", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        activity.onActivityResult(4, Activity.RESULT_OK, new Intent().putExtras(extras));
        heard.clear();
        activity.onActivityResult(4, Activity.RESULT_CANCELED, null);
        System.out.println("code 4, photo: " + capture.photo.getWidth() + "x" + capture.photo.getHeight() + "; a cancel: heard " + heard);
        BillingSession session = new BillingSession(activity, null);
        // Forcing setupDone lets handleActivityResult pass checkSetupDone without a bound service;
        // requestCode 5 matches the result delivered below.
        session.setupDone = true;
        session.requestCode = 5;
        session.purchaseListener = (result, purchase) -> heard.add(result.code + " " + result.message);
        activity.billingHelper = session;
        heard.clear();
        // In handleActivityResult an empty Intent has no RESPONSE_CODE, so the response is 0 and
        // RESULT_CANCELED takes the cancel branch: if routed there, heard receives "-1005 User
        // canceled".
        activity.onActivityResult(5, Activity.RESULT_CANCELED, new Intent());
        System.out.println("code 5, billing (a stand-in session, no key): heard " + heard);

        // The key scene installed above is still current, so each call lists its pressed and
        // released entries.
        System.out.println("keys: D-pad up " + key(KeyEvent.KEYCODE_DPAD_UP) + ", centre " + key(KeyEvent.KEYCODE_DPAD_CENTER)
                + ", A " + key(KeyEvent.KEYCODE_A) + ", volume up " + key(KeyEvent.KEYCODE_VOLUME_UP));

        // The array holds name and value pairs; the pair Midlet.EMPTY and "" sits between b and c,
        // so matchesAfterMarker is probed on one label on each side of it.
        activity.gameSession.labels = new String[] {"a", "1", "b", "2", Midlet.EMPTY, "", "c", "3"};
        activity.applySettings(null);
        System.out.println("labels a/1 b/2 EMPTY c/3: withPairValue(b) " + activity.withPairValue("b") + ", joinPairs() " + activity.joinPairs()
                + ", matchesAfterMarker(c) " + activity.matchesAfterMarker("c") + ", matchesAfterMarker(a) " + activity.matchesAfterMarker("a"));
    }
}
