/*
 * Robolectric tests of the HTML help screen. startWithMode launches it from a plain activity, and
 * each test builds the screen from the captured intent, then checks what its WebView loads or what
 * its buttons start. Mode 2 shows release notes in the default language. Mode 1 shows the online
 * manual, or the bundled release notes when there is no network. A launch without extras finishes
 * at once.
 */
package com.alsarix.MediaBrowser.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.alsarix.MediaBrowser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HtmlViewerActivityTest {

    /** Starts the help screen as startWithMode does and returns it */
    private HtmlViewerActivity startHelp(int mode) {
        // A throwaway caller gives startWithMode a real Activity, and its shadow records the
        // intent that the call starts.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        HtmlViewerActivity.startWithMode(caller, mode);
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(HtmlViewerActivity.class.getName(), started.getComponent().getClassName());
        // Building from the captured intent gives the screen exactly the extras that startWithMode
        // put there.
        return Robolectric.buildActivity(HtmlViewerActivity.class, started).setup().get();
    }

    private String loadedUrl(HtmlViewerActivity activity) {
        // The WebView shadow records the last URL passed to it without rendering anything, so
        // tests compare that URL.
        return shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void releaseNotesShowWithTheUpdatedLine() {
        HtmlViewerActivity activity = startHelp(2);
        assertEquals("file:///android_asset/html/releasenotes-en.html", loadedUrl(activity));
        TextView updated = activity.findViewById(R.id.idUpdatedToVersionMsg);
        // The version argument ends with a space, and the text must match the formatted string
        // exactly.
        assertEquals(activity.getString(R.string.welcome_dlg_updated_format_str, "5.0.0.38522 "), updated.getText().toString());
    }

    @Test
    @Config(qualifiers = "de")
    public void germanLocaleShowsGermanReleaseNotes() {
        // The qualifier changes the resources, and the JVM default Locale is set as well. Because
        // that default is global, the finally block restores English for the other tests.
        Locale.setDefault(Locale.GERMAN);
        try {
            assertEquals("file:///android_asset/html/releasenotes-de.html", loadedUrl(startHelp(2)));
        } finally {
            Locale.setDefault(Locale.ENGLISH);
        }
    }

    @Test
    public void manualLoadsOnlineAndFallsBackToReleaseNotesOffline() {
        assertEquals("http://www.vendor.example/mediaplayer/help/manual-en.html", loadedUrl(startHelp(1)));

        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the screen counts as offline, so mode 1 falls back to the
        // bundled release notes.
        shadowOf(cm).setActiveNetworkInfo(null);
        HtmlViewerActivity offline = startHelp(1);
        assertEquals("file:///android_asset/html/releasenotes-en.html", loadedUrl(offline));
    }

    @Test
    public void rateOpensTheStoreOrToastsWithoutOneAndMailLinksNeedNoMailApp() {
        HtmlViewerActivity activity = startHelp(2);
        // With checkActivities on, starting an intent that no installed activity resolves throws,
        // so the rate button finds no store and shows the toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.btnRateApp).performClick();
        assertEquals(activity.getString(R.string.error_playstore_not_installed), ShadowToast.getTextOfLatestToast());
        WebView web = activity.findViewById(R.id.webView);
        // A mailto link is consumed by returning true even though no mail app exists, so the
        // WebView never tries to load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@vendor.example"));

        // With checking off, any intent counts as started, so the store intent is recorded and can
        // be inspected.
        shadowOf(activity.getApplication()).checkActivities(false);
        activity.findViewById(R.id.btnRateApp).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.alsarix.MediaBrowser", store.getDataString());
    }

    @Test
    public void closesWithoutExtras() {
        ActivityController<HtmlViewerActivity> controller = Robolectric.buildActivity(HtmlViewerActivity.class).setup();
        // With no extras in the intent, the activity is already finishing by the end of setup.
        assertTrue(controller.get().isFinishing());
    }
}
