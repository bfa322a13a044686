/*
 * Lists the children of one URI from a media source on a background task, which starts as soon as
 * the loader is built. The folder is stored in the volatile loaded field and then handed to the
 * listener that onFinished receives. Any failure reaches that listener as a
 * MediaItemNotFoundException, so callers handle a single error type.
 */
package org.parceler;

import android.net.Uri;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;

import java.io.IOException;

/**
 * Loads the children of a collection from its source in the background
 */
public class FolderLoader extends CollectionLoader {
    /** The loaded collection, once the load is done */
    public volatile MediaFolder loaded;
    private final MediaSource source;
    private final Uri uri;
    private final LoadRequest request;

    public FolderLoader(MediaSource source, Uri uri, LoadRequest request, Object host, CollectionLoader.Listener listener) {
        super(uri, listener);
        this.source = source;
        this.uri = uri;
        this.request = request;
        // The task starts here, so all fields must be assigned before this line; the background
        // work may begin at once on another thread.
        MediaBrowserApp.startTask(this, null);
    }

    @Override
    public Object doInBackground(Object[] params) throws IOException {
        // The last argument is !request.useCache, so it is true exactly when the request does not
        // allow the cache.
        MediaFolder result = source.listChildren(this, uri, request, !request.useCache);
        // The volatile write makes the folder visible to other threads even before the listener
        // hears of it.
        loaded = result;
        return result;
    }

    @Override
    public void onFinished(Object listener, Object result, Throwable error) {
        CollectionLoader.Listener callback = (CollectionLoader.Listener) listener;
        // With no listener there is nothing to report, though loaded still holds a successful
        // result.
        if (callback == null)
            return;
        if (error == null) {
            callback.onLoaded((MediaFolder) result, request);
        } else {
            MediaItemNotFoundException e;
            // Not-found errors pass through as they are; any other error is logged and wrapped in
            // a not-found exception for this source and URI.
            if (error instanceof MediaItemNotFoundException) {
                e = (MediaItemNotFoundException) error;
            } else {
                MediaBrowserApp.logException(error);
                e = new MediaItemNotFoundException(source, uri, error.getLocalizedMessage());
                // The original error becomes the cause, so its type and stack trace survive the
                // wrapping.
                e.initCause(error);
            }
            callback.onLoadFailed(e, request);
        }
    }
}
