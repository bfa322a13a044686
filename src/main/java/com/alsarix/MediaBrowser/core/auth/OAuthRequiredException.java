package com.alsarix.MediaBrowser.core.auth;

import android.net.Uri;

import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;

import org.parceler.MediaSource;

/**
 * The source needs the user to grant access through OAuth
 */
public class OAuthRequiredException extends MediaItemNotFoundException {
    /** The key of the pending grant, or null */
    public final String authKey;

    public OAuthRequiredException(MediaSource source, Uri uri, String message, String authKey) {
        super(source, uri, message);
        this.authKey = authKey;
    }
}
