package org.parceler;

import android.app.Activity;

import com.alsarix.MediaBrowser.R;

/**
 * The About dialog
 */
public class xi {
    public static void a(Activity activity) {
        new xz(activity).b(activity.getString(R.string.about_text)).a(android.R.string.ok).b();
    }
}
