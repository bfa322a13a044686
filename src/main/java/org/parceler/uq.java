package org.parceler;

import com.alsarix.MediaBrowser.util.BitmapLoaderAsyncTask;

import java.io.IOException;

/**
 * A source that signs in with a key that the user granted elsewhere
 */
public abstract class uq extends tz {

    /** A granted key */
    public static class c {
    }

    protected uq(String sortKey) {
        super(sortKey);
    }

    /** Completes the sign-in with the key; @return the granted key, or null */
    public abstract c S(BitmapLoaderAsyncTask task, String key, Object extra, boolean store) throws IOException;

    /** Uses a granted key */
    public abstract void U(c key);
}
