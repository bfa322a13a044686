package org.parceler;

import android.graphics.Bitmap;

/**
 * A loaded image, shared by reference count: retain() takes a reference, release() gives one
 * back, and the bitmap is recycled when the last one is given back.
 */
public class LoadedImage {
    /** The animated image (AnimatedImageDrawable or Movie), or null */
    public Object animation;
    private Bitmap bitmap;
    public final MediaItem item;
    private int references = 1;

    public LoadedImage(Bitmap bitmap, MediaItem item) {
        this.bitmap = bitmap;
        this.item = item;
    }

    /** Gives back a reference */
    public final synchronized void release() {
        if (--references == 0 && bitmap != null) {
            bitmap.recycle();
        }
    }

    /** Takes a reference */
    public final synchronized void retain() {
        ++references;
    }

    /** @return the bitmap */
    public final Bitmap getBitmap() {
        return bitmap;
    }

    /** @return the animated image, or null */
    public final Object getAnimation() {
        return animation;
    }
}
