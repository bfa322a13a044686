package org.parceler;

import android.content.Context;

import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.sources.ShareSetup;

/**
 * Setup of a WebDAV folder: the server's address, user name and password
 */
public class WebDavSetup extends ShareSetup {
    public WebDavSetup() {
        super("webdav://");
    }

    @Override
    protected String getDescription(Context context) {
        return context.getString(R.string.webdav_address_hint);
    }
}
