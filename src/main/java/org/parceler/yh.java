package org.parceler;

import android.app.Activity;
import android.widget.Toast;

import com.alsarix.MediaBrowser.R;

/**
 * Billing. Stand-in: there is no app store here, so the full version is never bought and
 * MediaBrowserApp.isFullVersion stays false.
 */
public final class yh {

    /** Connects the billing */
    public static void b() {
    }

    /**
     * Starts the purchase of the full version (or of a source's product). The store stand-in
     * answers unpaid.
     */
    public static void a(Activity activity, String product) {
        Toast.makeText(activity, R.string.purchase_not_completed, Toast.LENGTH_LONG).show();
    }
}
