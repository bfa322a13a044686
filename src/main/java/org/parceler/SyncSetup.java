package org.parceler;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.alsarix.MediaBrowser.R;

/**
 * Setup of the sync folder: the user confirms it, or picks a folder in it
 */
public class SyncSetup extends SourceSetup {

    /**
     * @param root the root of the synced files
     * @param pickFolder whether the user picks a folder below the root
     */
    public static SourceSetup newInstance(Uri root, boolean pickFolder) {
        SyncSetup fragment = new SyncSetup();
        Bundle args = new Bundle();
        args.putString("root", root.toString());
        args.putBoolean("pickFolder", pickFolder);
        fragment.setArguments(args);
        return fragment;
    }

    private Uri root() {
        return Uri.parse(getArguments().getString("root"));
    }

    @Override
    protected String getDescription(Context context) {
        return context.getString(R.string.sync_description, wu.root().getAbsolutePath());
    }

    @Override
    protected String getInitialPath() {
        return getArguments().getBoolean("pickFolder") ? "" : null;
    }

    @Override
    protected Uri uriOf(String path) {
        return path.isEmpty() ? root() : root().buildUpon().appendEncodedPath(path).build();
    }
}
