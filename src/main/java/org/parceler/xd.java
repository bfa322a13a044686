package org.parceler;

import android.content.Context;

import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.sources.ShareSetup;

/**
 * Setup of a WebDAV folder: the server's address, user name and password
 */
public class xd extends ShareSetup {
    public xd() {
        super("webdav://");
    }

    @Override
    protected String a(Context context) {
        return context.getString(R.string.webdav_address_hint);
    }
}
