package org.parceler;

import android.content.Context;
import android.net.Uri;

import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.sources.SmugmugSource;

/**
 * Setup of SmugMug: its button loads the user's root folder, which asks the user to sign in when
 * the app holds no token yet; the root, named after the user, then goes to the hosting activity
 */
public class SmugmugSetup extends DropboxSetup {

    @Override
    protected String getDescription(Context context) {
        return context.getString(R.string.smugmug_signin_hint);
    }

    @Override
    protected Uri uriOf(String path) {
        return SmugmugSource.ROOT;
    }
}
