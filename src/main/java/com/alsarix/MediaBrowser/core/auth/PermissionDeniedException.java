package com.alsarix.MediaBrowser.core.auth;

import android.net.Uri;

import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;

import org.parceler.MediaSource;

/**
 * The source needs a permission that was not granted
 */
public class PermissionDeniedException extends MediaItemNotFoundException {
    public PermissionDeniedException(MediaSource source, Uri uri, String message) {
        super(source, uri, message);
    }
}
