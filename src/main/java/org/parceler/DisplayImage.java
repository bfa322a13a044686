package org.parceler;

import android.graphics.Bitmap;

/**
 * An image that the loader prepared for the display; the viewer shows it with DisplayImagePlayer
 */
public class DisplayImage extends LoadedImage {
    public DisplayImage(Bitmap bitmap, MediaItem item) {
        super(bitmap, item);
    }
}
