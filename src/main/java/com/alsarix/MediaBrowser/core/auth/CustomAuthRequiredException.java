package com.alsarix.MediaBrowser.core.auth;

import android.net.Uri;

import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;

import org.parceler.MediaSource;

/**
 * The source needs the user to sign in on its own sign-in screen
 */
public class CustomAuthRequiredException extends MediaItemNotFoundException {
    public CustomAuthRequiredException(MediaSource source, Uri uri, String message) {
        super(source, uri, message);
    }
}
