package org.parceler;

import android.content.Context;
import android.net.Uri;

import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.sources.ShareSetup;

/**
 * Setup of a SMB share below a root: host[:port]/share, user name and password
 */
public class SmbSetup extends ShareSetup {
    public SmbSetup() {
        super(wr.ROOT.toString());
    }

    public static SourceSetup newInstance(Uri root) {
        SmbSetup fragment = new SmbSetup();
        fragment.root = root.toString();
        return fragment;
    }

    @Override
    protected String getDescription(Context context) {
        return context.getString(R.string.smb_address_hint);
    }

    /** A share's folders end with a slash */
    @Override
    protected Uri uriOf(String path) {
        return super.uriOf(path.endsWith("/") ? path : path + "/");
    }
}
