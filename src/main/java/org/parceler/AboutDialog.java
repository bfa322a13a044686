/*
 * Shows a dialog with the app's about text and one OK button that closes it.
 */
package org.parceler;

import android.app.Activity;

import com.alsarix.MediaBrowser.R;

/**
 * The About dialog
 */
public class AboutDialog {
    public static void show(Activity activity) {
        new DialogBuilder(activity).setMessage(activity.getString(R.string.about_text)).addCloseButton(android.R.string.ok).show();
    }
}
