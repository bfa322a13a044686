package org.parceler;

import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;

/**
 * Loads a collection again after a sign-in
 */
public class uo implements um.a {
    private final MediaItemNotFoundException exception;
    private final ts request;
    private final tp.a listener;

    public uo(MediaItemNotFoundException exception, ts request, tp.a listener) {
        this.exception = exception;
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void a() {
        new xy(exception.sourceFactory, exception.uri, request, null, listener);
    }
}
