package org.parceler;

import android.graphics.Bitmap;

/**
 * A loaded image, shared by reference count: b() takes a reference, a() gives one back, and the
 * bitmap is recycled when the last one is given back.
 */
public class tt {
    /** The animated image (AnimatedImageDrawable or Movie), or null */
    public Object c;
    private Bitmap bitmap;
    public final tw item;
    private int references = 1;

    public tt(Bitmap bitmap, tw item) {
        this.bitmap = bitmap;
        this.item = item;
    }

    /** Gives back a reference */
    public final synchronized void a() {
        if (--references == 0 && bitmap != null) {
            bitmap.recycle();
        }
    }

    /** Takes a reference */
    public final synchronized void b() {
        ++references;
    }

    /** @return the bitmap */
    public final Bitmap c() {
        return bitmap;
    }

    /** @return the animated image, or null */
    public final Object e() {
        return c;
    }
}
