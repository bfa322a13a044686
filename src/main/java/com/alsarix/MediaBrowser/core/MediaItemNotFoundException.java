package com.alsarix.MediaBrowser.core;

import android.net.Uri;

import org.parceler.tz;

import java.io.IOException;

/**
 * A media item could not be loaded from its source
 */
public class MediaItemNotFoundException extends IOException {
    /** The source that failed */
    public final tz sourceFactory;
    public final Uri uri;

    public MediaItemNotFoundException(tz source, Uri uri, String message) {
        super(message);
        this.sourceFactory = source;
        this.uri = uri;
    }
}
