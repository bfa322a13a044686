package org.parceler;

import android.net.Uri;

import com.alsarix.MediaBrowser.sources.SourceAddressSetup;

/**
 * Setup of a Zenfolio folder below a root. This build has no Zenfolio source yet: wq finds none for the
 * scheme.
 */
public class xg extends SourceAddressSetup {
    public xg() {
        super(xf.j.toString());
    }

    public static vz a(Uri root) {
        xg fragment = new xg();
        fragment.root = root.toString();
        return fragment;
    }
}
