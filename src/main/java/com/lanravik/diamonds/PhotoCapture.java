package com.lanravik.diamonds;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

/**
 * A camera picture asked for with request code 4. Whoever starts the capture makes one, and
 * GameActivity hands the result to it. The picture is the camera's small "data" bitmap.
 */
public final class PhotoCapture {
    /**
     * Only the last capture made is kept; a newer one takes the result of any capture still
     * pending.
     */
    private static PhotoCapture instance;
    public BitmapWrapper photo;

    public PhotoCapture() {
        instance = this;
    }

    /** The capture waiting for its result, or null when none was started. */
    public static PhotoCapture getInstance() {
        return instance;
    }

    /**
     * Keeps the picture of a successful capture; the scene takes it when onResume enters it again.
     * A cancelled capture, or one without a picture, throws, and the activity then tells the scene
     * with the key code Integer.MAX_VALUE.
     */
    public static void handleResult(int resultCode, Intent data, InputScene scene) throws GameException {
        // A non-OK result, a missing intent or missing extras all give null, which fails the
        // instanceof check below.
        Object picture = resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null
            ? data.getExtras().get("data") : null;
        if (!(picture instanceof Bitmap)) {
            throw new GameException();
        }
        // Requires that a PhotoCapture was made first, since the result is stored in instance.
        instance.photo = new BitmapWrapper((Bitmap) picture);
    }
}
