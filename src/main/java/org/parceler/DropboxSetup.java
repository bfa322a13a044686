package org.parceler;

import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.sources.CloudSetup;
import com.alsarix.MediaBrowser.sources.DropboxSource;

/**
 * Setup of the Dropbox: its button loads the root, which asks the user to sign in when the app
 * holds no token yet; the root, named after the account, then goes to the hosting activity
 */
public class DropboxSetup extends CloudSetup {
    public DropboxSetup() {
        super(DropboxSource.ROOT, R.string.dropbox_name);
    }
}
