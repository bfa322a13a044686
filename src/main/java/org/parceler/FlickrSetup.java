package org.parceler;

import android.content.Context;
import android.net.Uri;

import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.sources.FlickrSource;

/**
 * Setup of Flickr: its button loads the user's photosets, or the group pools that match the words
 * entered, which asks the user to sign in when the app holds no token yet; the folder then goes
 * to the hosting activity
 */
public class FlickrSetup extends DropboxSetup {

    @Override
    protected String getDescription(Context context) {
        return context.getString(R.string.flickr_signin_hint);
    }

    @Override
    protected String getInitialPath() {
        return "";
    }

    @Override
    protected Uri uriOf(String path) {
        return path.isEmpty() ? FlickrSource.ROOT : FlickrSource.ROOT.buildUpon().appendPath("groups").appendQueryParameter("text", path).build();
    }
}
