package org.parceler;

import android.graphics.Bitmap;

/**
 * An image that the loader prepared for the display; the viewer shows it with vq
 */
public class uc extends tt {
    public uc(Bitmap bitmap, tw item) {
        super(bitmap, item);
    }
}
