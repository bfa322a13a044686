package org.parceler;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder: an item that holds other items
 */
public class ty extends tw {
    /** The children */
    public List<tw> m = new ArrayList<>();
    /** Changed since it was last saved */
    public boolean e;

    public ty(tz source, Uri uri, String title, long timestamp) {
        super(source, uri, title, 0, timestamp);
    }

    /** Adds a child */
    public void b(tw item) {
        m.add(item);
        e = true;
    }

    @Override
    public ty j() {
        ty copy = (ty) super.j();
        copy.m = new ArrayList<>();
        return copy;
    }

    @Override
    public boolean k() {
        return true;
    }
}
