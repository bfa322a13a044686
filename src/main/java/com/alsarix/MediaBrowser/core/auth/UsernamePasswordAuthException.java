package com.alsarix.MediaBrowser.core.auth;

import android.net.Uri;

import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;

import org.parceler.MediaSource;

/**
 * The source needs a user name and a password
 */
public class UsernamePasswordAuthException extends MediaItemNotFoundException {
    public UsernamePasswordAuthException(MediaSource source, Uri uri, String message) {
        super(source, uri, message);
    }
}
