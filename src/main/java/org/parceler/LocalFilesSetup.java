/*
 * Supplies the device-storage case of SourceSetup: a description string, the external storage root
 * as the starting path, and file Uris built from chosen paths.
 */
package org.parceler;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.alsarix.MediaBrowser.R;

import java.io.File;

/**
 * Setup of a folder on the device
 */
public class LocalFilesSetup extends SourceSetup {

    @Override
    protected String getDescription(Context context) {
        return context.getString(R.string.localfiles_description);
    }

    @Override
    protected String getInitialPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Override
    protected Uri uriOf(String path) {
        return Uri.fromFile(new File(path));
    }
}
