package org.parceler;

import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;

/**
 * Base of the loaders of media collections
 */
public abstract class tp extends yf {

    /** Receives the result of a load */
    public interface a {
        /** The collection could not be loaded */
        void a(MediaItemNotFoundException e, ts request);

        /** The collection was loaded */
        void a(ty result, ts request);
    }

    public tp(Object name, a listener) {
        super(name, listener);
    }
}
