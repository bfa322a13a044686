package com.alsarix.MediaBrowser.core.auth;

import android.net.Uri;

import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;

import org.parceler.tz;

/**
 * The source needs the user to sign in on its own sign-in screen
 */
public class CustomAuthRequiredException extends MediaItemNotFoundException {
    public CustomAuthRequiredException(tz source, Uri uri, String message) {
        super(source, uri, message);
    }
}
