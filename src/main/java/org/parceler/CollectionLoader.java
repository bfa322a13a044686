package org.parceler;

import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;

/**
 * Base of the loaders of media collections
 */
public abstract class CollectionLoader extends BackgroundTask {

    /** Receives the result of a load */
    public interface Listener {
        /** The collection could not be loaded */
        void onLoadFailed(MediaItemNotFoundException e, LoadRequest request);

        /** The collection was loaded */
        void onLoaded(MediaFolder result, LoadRequest request);
    }

    public CollectionLoader(Object name, Listener listener) {
        super(name, listener);
    }
}
