package com.alsarix.MediaBrowser.sources;

import android.content.Context;
import android.net.Uri;

import com.alsarix.MediaBrowser.R;

import org.parceler.SourceSetup;

/**
 * Setup of a source whose folders are given by an address: the user enters what follows the
 * source's root (a scheme of its own), for example a server and a path
 */
public abstract class SourceAddressSetup extends SourceSetup {
    /** The root, for example "webdav://" */
    protected String root;

    protected SourceAddressSetup(String root) {
        this.root = root;
    }

    @Override
    protected String getDescription(Context context) {
        return context.getString(R.string.source_address_hint, root);
    }

    @Override
    protected String getInitialPath() {
        return "";
    }

    @Override
    protected Uri uriOf(String path) {
        return Uri.parse(root + path);
    }
}
