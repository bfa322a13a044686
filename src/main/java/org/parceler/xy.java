package org.parceler;

import android.net.Uri;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;

import java.io.IOException;

/**
 * Loads the children of a collection from its source in the background
 */
public class xy extends tp {
    /** The loaded collection, once the load is done */
    public volatile ty a;
    private final tz source;
    private final Uri uri;
    private final ts request;

    public xy(tz source, Uri uri, ts request, Object host, tp.a listener) {
        super(uri, listener);
        this.source = source;
        this.uri = uri;
        this.request = request;
        MediaBrowserApp.startTask(this, null);
    }

    @Override
    public Object c(Object[] params) throws IOException {
        ty result = source.t(this, uri, request, !request.a);
        a = result;
        return result;
    }

    @Override
    public void h(Object listener, Object result, Throwable error) {
        tp.a callback = (tp.a) listener;
        if (callback == null)
            return;
        if (error == null) {
            callback.a((ty) result, request);
        } else {
            MediaItemNotFoundException e;
            if (error instanceof MediaItemNotFoundException) {
                e = (MediaItemNotFoundException) error;
            } else {
                MediaBrowserApp.logException(error);
                e = new MediaItemNotFoundException(source, uri, error.getLocalizedMessage());
                e.initCause(error);
            }
            callback.a(e, request);
        }
    }
}
