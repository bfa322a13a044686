package org.parceler;

import android.content.Context;
import android.net.Uri;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.sources.LocalFilesSource;

import java.io.File;

/**
 * The app's sync folder, that a sync tool fills: its files under Uris with the sync scheme
 */
public class wu extends LocalFilesSource {
    /** The root of the sync folder */
    public static final Uri ROOT = Uri.parse("sync:///");

    public wu() {
        super("sort_sync");
    }

    /** @return the sync folder on the device */
    public static File root() {
        Context context = MediaBrowserApp.getAppContext();
        File dir = context.getExternalFilesDir("Sync");
        return dir != null ? dir : new File(context.getFilesDir(), "Sync");
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.sync_name);
    }

    @Override
    protected File fileOf(Uri uri) {
        return new File(root(), pathOf(uri));
    }

    @Override
    protected Uri uriOf(File file) {
        String path = file.getAbsolutePath().substring(root().getAbsolutePath().length() + 1);
        return ROOT.buildUpon().appendEncodedPath(Uri.encode(path, "/")).build();
    }
}
