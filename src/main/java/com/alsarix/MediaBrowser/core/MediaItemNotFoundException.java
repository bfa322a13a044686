package com.alsarix.MediaBrowser.core;

import android.net.Uri;

import org.parceler.MediaSource;

import java.io.IOException;

/**
 * A media item could not be loaded from its source
 */
public class MediaItemNotFoundException extends IOException {
    /** The source that failed */
    public final MediaSource sourceFactory;
    public final Uri uri;

    public MediaItemNotFoundException(MediaSource source, Uri uri, String message) {
        super(message);
        this.sourceFactory = source;
        this.uri = uri;
    }
}
