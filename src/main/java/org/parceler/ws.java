package org.parceler;

import android.net.Uri;

import com.alsarix.MediaBrowser.sources.SourceAddressSetup;

/**
 * Setup of a SMB folder below a root. This build has no SMB source yet: wq finds none for the
 * scheme.
 */
public class ws extends SourceAddressSetup {
    public ws() {
        super(wr.j.toString());
    }

    public static vz a(Uri root) {
        ws fragment = new ws();
        fragment.root = root.toString();
        return fragment;
    }
}
