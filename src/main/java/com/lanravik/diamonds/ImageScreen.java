package com.lanravik.diamonds;

/**
 * A scene that allows the user to pick an image from the device gallery.
 */
public final class ImageScreen extends BaseDialogData {
    BitmapWrapper canvas;
    /**
     * A 1×1 size means no target size, so a picked image keeps its own dimensions.
     */
    int width = 1;
    int height = 1;
}
