package com.lanravik.diamonds;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.lanravik.diamonds.LayerExample.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The porting layer's own jobs, each started from its entry point as a caller would (LayerExample's helpers). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PortingLayerTest {
    ContactPicker picker;

    @Before
    public void setUp() {
        picker = begin(new ContactPicker());
    }

    /** One number: code 2 keeps it, normalized, and accepts; code 3 keeps it and shows it with the Send button. */
    @Test
    public void contactWithOneNumberIsKept() {
        // Contact 1 has one number. Code 2 accepts at once and reports Send.
        answer(2, RESULT_OK, "1");
        assertEquals("600100200", picker.phoneNumber);
        assertEquals(List.of("Send"), heard);
        picker.phoneNumber = null;
        answer(3, RESULT_OK, "1");
        assertEquals("600100200", all(EditText.class).get(0).getText().toString());
        assertEquals("Send", all(Button.class).get(0).getText().toString());
        assertEquals(List.of("Send"), heard);
    }

    /** Several numbers: a list with the first mobile one on top; a pick is kept; Cancel starts the picker again. */
    @Test
    public void severalNumbersPutTheFirstMobileOnTop() {
        answer(2, RESULT_OK, "2");
        // The first mobile number leads the list. The items are shown unnormalized, dashes and
        // all.
        assertArrayEquals(new String[] {"600-222", "22-111", "600-333"}, shadowOf(dialog()).getItems());
        shadowOf(dialog()).clickOnItem(1);
        idle();
        // Normalizing drops the dashes, so 22-111 becomes 22111.
        assertEquals("22111", picker.phoneNumber);
        assertEquals(List.of("Send"), heard);
        answer(3, RESULT_OK, "2");
        click(BUTTON_NEGATIVE);
        // Cancel starts the picker again with the same request code, 3.
        assertEquals(3, restarted());
    }

    /** No number: the error dialog; Retry starts the picker again, Cancel reports Back, as does a contact not found. */
    @Test
    public void contactWithoutNumberOffersRetry() {
        answer(3, RESULT_OK, "3");
        assertEquals("This contact has no phone number.", shadowOf(dialog()).getMessage().toString());
        assertEquals(List.of("Retry", "Cancel"), buttons());
        click(BUTTON_POSITIVE);
        assertEquals(3, restarted());
        answer(2, RESULT_OK, "3");
        click(BUTTON_NEGATIVE);
        // Contact 9 does not exist, and it also reports Back.
        answer(2, RESULT_OK, "9");
        assertEquals(List.of("Back", "Back"), heard);
    }

    /** A cancelled picker: code 2 shows the number input (OK keeps a typed number and accepts, Cancel reports Back), code 3 the picker's dialog. */
    @Test
    public void cancelledPickerAsksForTheNumber() {
        picker.phoneNumber = "600111222";
        answer(2, RESULT_CANCELED, null);
        // The input opens with the number already kept.
        assertEquals("600111222", all(EditText.class).get(0).getText().toString());
        all(EditText.class).get(0).setText("+48600-333-444");
        click(BUTTON_POSITIVE);
        // +48600-333-444 loses its +48 and its dashes, giving 600333444.
        assertEquals("600333444", picker.phoneNumber);
        answer(2, RESULT_CANCELED, null);
        click(BUTTON_NEGATIVE);
        assertEquals(List.of("Send", "Back"), heard);
        answer(3, RESULT_CANCELED, null);
        assertEquals("Send", all(Button.class).get(0).getText().toString());
    }

    /** The phone input offers Cancel only when the screen has a cancel command. */
    @Test
    public void phoneInputOffersCancelOnlyWithACancelCommand() {
        picker.phoneNumber = "600111222";
        new PhoneInputDialogRunnable(picker, activity).run();
        assertEquals("600111222", all(EditText.class).get(0).getText().toString());
        click(BUTTON_NEGATIVE);
        // Index 1 is the picker's cancel command, so without it the input offers no Cancel.
        picker.commands.remove(1);
        new PhoneInputDialogRunnable(picker, activity).run();
        assertEquals(List.of("OK"), buttons());
        click(BUTTON_POSITIVE);
        // Cancel reported Back, and OK reported Send.
        assertEquals(List.of("Back", "Send"), heard);
    }

    /** The list dialog: radio buttons for type 1, check boxes for type 2, both showing the checked states; OK writes them back, Cancel reports Back. */
    @Test
    public void listDialogWritesCheckedStatesBack() {
        ChoiceData data = show(choices(1));
        new ChoiceDialogRunnable(data, activity).run();
        // Item 2 starts checked, as in data.
        assertTrue(all(RadioButton.class).get(2).isChecked());
        all(RadioButton.class).get(0).setChecked(true);
        click(BUTTON_POSITIVE);
        // Radio buttons: checking item 0 unchecks item 2.
        assertEquals(List.of(true, false, false), data.checked);
        data = show(choices(2));
        new ChoiceDialogRunnable(data, activity).run();
        List<CompoundButton> boxes = all(CompoundButton.class);
        assertTrue(boxes.get(2) instanceof CheckBox && boxes.get(2).isChecked());
        boxes.get(0).setChecked(true);
        click(BUTTON_POSITIVE);
        // Check boxes: item 2 stays checked when item 0 is added.
        assertEquals(List.of(true, false, true), data.checked);
        new ChoiceDialogRunnable(data, activity).run();
        click(BUTTON_NEGATIVE);
        assertEquals(List.of("Send", "Back"), heard);
    }

    /** Code 1: the first image sets the size, a larger one shrinks into it keeping its aspect; a cancel is command 3. */
    @Test
    public void imageResultFillsTheImageScreen() {
        ImageScreen image = show(new ImageScreen());
        // Robolectric gives every picked image as 100×100.
        Intent picture = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
        activity.onActivityResult(1, RESULT_OK, picture);
        // The first image gives the screen its size, 100 × 100.
        assertEquals(100, image.canvas.getHeight());
        image.width = 50;
        image.height = 80;
        // A 100 × 100 image into 50 × 80 scales by min(0.5, 0.8) = 0.5, giving 50 × 50.
        activity.onActivityResult(1, RESULT_OK, picture);
        assertEquals(50, image.canvas.getHeight());
        activity.onActivityResult(1, RESULT_CANCELED, null);
        // The cancel reports command 3, labelled Back.
        assertEquals(List.of("Send", "Send", "Back"), heard);
    }

    /** Code 4 keeps the camera's picture; a cancel reaches the scene as the key Integer.MAX_VALUE. */
    @Test
    public void photoResultIsKeptOrReportedAsAKey() {
        show(keyScene());
        PhotoCapture capture = new PhotoCapture();
        Bundle extras = new Bundle();
        extras.putParcelable("data", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        activity.onActivityResult(4, RESULT_OK, new Intent().putExtras(extras));
        // The bitmap in the result's "data" extra is kept as it is, 4 × 3.
        assertEquals(3, capture.photo.getHeight());
        activity.onActivityResult(4, RESULT_CANCELED, null);
        // The cancel arrives at the scene as a key press of Integer.MAX_VALUE.
        assertEquals(List.of("pressed " + Integer.MAX_VALUE), heard);
    }

    /** Code 5 goes to the billing session (none exists without the key: a bare one stands in). */
    @Test
    public void billingResultReachesTheSession() {
        show(keyScene());
        BillingSession session = new BillingSession(activity, null);
        // setupDone and requestCode let the activity route result 5 to this session.
        session.setupDone = true;
        session.requestCode = 5;
        session.purchaseListener = (result, purchase) -> heard.add(result.message);
        activity.billingHelper = session;
        // A cancelled result with no purchase data is reported as "User canceled."
        activity.onActivityResult(5, RESULT_CANCELED, new Intent());
        assertEquals(List.of("User canceled."), heard);
    }

    /** D-pad and character keys reach the InputScene pressed and released; volume keys and repeats do not. */
    @Test
    public void keysReachTheInputSceneButVolume() {
        show(keyScene());
        // D-pad up maps to -1, and 'a' maps to its character code, 97.
        assertEquals(List.of("pressed -1", "released -1"), key(KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(List.of("pressed 97", "released 97"), key(KeyEvent.KEYCODE_A));
        assertEquals(List.of(), key(KeyEvent.KEYCODE_VOLUME_DOWN));
        // Repeat count 1: key repeats are dropped.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 1));
        assertEquals(List.of(), heard);
    }

    /** SKU labels: pairs before the EMPTY marker are joined, labels after it match (the last one decides). */
    @Test
    public void skuLabelsAroundTheMarker() {
        // The pairs a/1 and b/2 come before the marker. "a" appears after it, "b" does not.
        activity.gameSession.labels = new String[] {"a", "1", "b", "2", Midlet.EMPTY, "", "c", "3", "a", "4"};
        activity.applySettings(null);
        assertEquals("a/1, b/2", activity.joinPairs());
        // A paired label gains its value, and an unknown one comes back unchanged.
        assertEquals("a/1", activity.withPairValue("a"));
        assertEquals("x", activity.withPairValue("x"));
        assertTrue(activity.matchesAfterMarker("a"));
        assertFalse(activity.matchesAfterMarker("b"));
        // Only the EMPTY instance is the marker, not an equal string.
        activity.gameSession.labels = new String[] {"a", "1", "", ""};
        activity.applySettings(null);
        // Without the marker instance, no pairs are joined and nothing matches.
        assertEquals("", activity.joinPairs());
        assertFalse(activity.matchesAfterMarker("a"));
    }
}
