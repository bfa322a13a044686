/*
 * Loads the failed collection again from the source factory and address carried by the exception,
 * for the same request and listener.
 */
package org.parceler;

import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;

/**
 * Loads a collection again after a sign-in
 */
public class CollectionRetry implements SignInHost.Retry {
    private final MediaItemNotFoundException exception;
    private final LoadRequest request;
    private final CollectionLoader.Listener listener;

    public CollectionRetry(MediaItemNotFoundException exception, LoadRequest request, CollectionLoader.Listener listener) {
        this.exception = exception;
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void retry() {
        // The loader is neither kept nor started here, so its constructor must start the load.
        new FolderLoader(exception.sourceFactory, exception.uri, request, null, listener);
    }
}
