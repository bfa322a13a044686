package org.parceler;

import android.content.Context;
import android.net.Uri;

import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.sources.ShareSetup;

/**
 * Setup of a SMB share below a root: host[:port]/share, user name and password
 */
public class ws extends ShareSetup {
    public ws() {
        super(wr.j.toString());
    }

    public static vz a(Uri root) {
        ws fragment = new ws();
        fragment.root = root.toString();
        return fragment;
    }

    @Override
    protected String a(Context context) {
        return context.getString(R.string.smb_address_hint);
    }

    /** A share's folders end with a slash */
    @Override
    protected Uri a(String path) {
        return super.a(path.endsWith("/") ? path : path + "/");
    }
}
