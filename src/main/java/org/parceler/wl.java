package org.parceler;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.alsarix.MediaBrowser.R;

import java.io.File;

/**
 * Setup of a folder on the device
 */
public class wl extends vz {

    @Override
    protected String a(Context context) {
        return context.getString(R.string.localfiles_description);
    }

    @Override
    protected String b() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Override
    protected Uri a(String path) {
        return Uri.fromFile(new File(path));
    }
}
