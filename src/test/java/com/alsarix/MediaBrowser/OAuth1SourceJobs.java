/*
 * Shared tests for a source that signs in with OAuth 1, run once for each subclass against the
 * server that its StandIn starts. standIn() writes four differently coloured 1200x900 JPEGs into a
 * temporary account folder, starts the server on that folder and points the app at it through
 * mediabrowser.api.base; stopStandIn() undoes both. addService() goes through the home screen's
 * add button, the add-source list and the sign-in button. grantAccess() then fetches the authorize
 * page without following redirects and delivers the redirect to the activity that the manifest
 * selects. The tests then browse, open an image at full size and sign in again after a refused
 * signature.
 */
package com.alsarix.MediaBrowser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.alsarix.MediaBrowser.core.activity.AuthenticationActivity;
import com.alsarix.MediaBrowser.views.ImagePlayerView;
import com.alsarix.MediaBrowser.views.MediaViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.parceler.MediaItem;
import org.parceler.SignInSource;
import org.parceler.wq;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The jobs of a source that signs in with OAuth 1, tried on its service's stand-in as a new user
 * tries them: the stand-in serves Ann Example's pictures, Holiday (sea, beach, alps) and Home
 * (cat), each 1200x900
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public abstract class OAuth1SourceJobs {
    /** Starts the service's stand-in on a folder */
    interface StandIn {
        /** @return the value for mediabrowser.api.base, and what stops the stand-in */
        Map.Entry<String, Closeable> start(File account) throws IOException;
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Package-private so that subclasses can drive the home screen; it is used only for its
     * helpers and activity, not run as a test.
     */
    final ThumbnailViewerActivityTest home = new ThumbnailViewerActivityTest();
    /** The service's name on the add-source screen */
    private final String service;
    /** What the service drops of a file name to title the file */
    private final String dropped;
    private final StandIn standIn;
    /**
     * Set in standIn() from the started entry and closed in stopStandIn().
     */
    private Closeable stop;

    /**
     * The subclass gives the service's name as listed on the add-source screen, the text its
     * titles drop, and how to start its server.
     */
    OAuth1SourceJobs(String service, String dropped, StandIn standIn) {
        this.service = service;
        this.dropped = dropped;
        this.standIn = standIn;
    }

    private String title(String file) {
        // Removes every occurrence of dropped: with ".jpg", "beach.jpg" becomes "beach".
        return file.replace(dropped, "");
    }

    @Before
    public void standIn() throws IOException {
        File account = temp.newFolder("Ann Example");
        // += runs before each use, so the images get 0xFF407080, then 0xFF60A080 and so on, each
        // one distinct.
        int color = 0xFF204080;
        for (String path : new String[]{"Holiday/sea.jpg", "Holiday/beach.jpg", "Holiday/alps.jpg", "Home/cat.jpg"}) {
            File file = new File(account, path);
            // Creates Holiday or Home for its first file; for later files in the same folder,
            // mkdir just returns false.
            file.getParentFile().mkdir();
            Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color += 0x203000);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        Map.Entry<String, Closeable> started = standIn.start(account);
        stop = started.getValue();
        // Set before any activity starts, so the app sends its requests to this server.
        System.setProperty("mediabrowser.api.base", started.getKey());
    }

    @After
    public void stopStandIn() throws IOException {
        System.clearProperty("mediabrowser.api.base");
        stop.close();
    }

    /**
     * Stands in for the browser on the authorize page that the activity opened: the user grants
     * access, and the redirect that the page answers with comes back to the app
     */
    private static void grantAccess(Activity activity) throws IOException {
        // While polling for the VIEW intent that opens the authorize page, intents with other
        // actions are taken off the queue and dropped.
        Intent page = Background.waitFor(() -> {
            Intent started = shadowOf(activity).getNextStartedActivity();
            return started != null && Intent.ACTION_VIEW.equals(started.getAction()) ? started : null;
        });
        Request open = new Request.Builder().url(page.getData().toString()).build();
        // With redirects off, the server's redirect answer comes back, and its Location header is
        // the callback URI. BROWSABLE is added as a browser would add it, so the manifest filter
        // must declare it.
        try (Response answer = MediaBrowserApp.httpClient.newBuilder().followRedirects(false).build().newCall(open).execute()) {
            Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(answer.header("Location"))).addCategory(Intent.CATEGORY_BROWSABLE);
            // Proves that the manifest routes the callback to the Redirect activity before that
            // activity is built with it.
            assertEquals(AuthenticationActivity.Redirect.class.getName(),
                    RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
            Robolectric.buildActivity(AuthenticationActivity.Redirect.class, redirect).setup();
        }
    }

    /** The user adds the service on the add-source screen and signs in; @return the source */
    SignInSource addService() throws IOException {
        home.launch();
        home.activity.actionBar.getAddBtn().performClick();
        ShadowActivity.IntentForResult add = shadowOf(home.activity).getNextStartedActivityForResult();
        AddMediaSourceActivity sources = Robolectric.buildActivity(AddMediaSourceActivity.class, add.intent).setup().get();
        ThumbnailViewerActivityTest.viewWithText(sources.findViewById(R.id.navList), service).performClick();
        // Runs what the tap on the service queued, so the sign-in button is listed before it is
        // searched for.
        ThumbnailViewerActivityTest.idle();
        ThumbnailViewerActivityTest.viewWithText(sources.findViewById(R.id.navList), sources.getString(R.string.signin_button)).performClick();
        grantAccess(sources);
        // The add-source screen finishes after sign-in; its result code and intent are fed back to
        // the home activity.
        Background.waitFor(() -> sources.isFinishing() ? true : null);
        shadowOf(home.activity).receiveResult(add.intent, shadowOf(sources).getResultCode(), shadowOf(sources).getResultIntent());
        home.waitForTitles("Ann Example");
        // The first bookmark's source, which the test expects to be the root just added, is the
        // SignInSource that the other tests act on.
        return (SignInSource) wq.getInstance().bookmarks.children.get(0).source;
    }

    @Test
    public void signingInAddsTheRootNamedAfterTheUser() throws IOException {
        addService();
    }

    @Test
    public void theFoldersListTheirImagesWithThumbnailsAndAnImageOpensAtFullSize() throws Exception {
        addService();
        home.cell("Ann Example").performClick();
        home.waitForTitles("Holiday", "Home");
        home.cell("Holiday").performClick();
        // The expected titles have the dropped text removed and run in name order: alps, beach,
        // sea.
        home.waitForTitles(title("alps.jpg"), title("beach.jpg"), title("sea.jpg"));
        Background.waitFor(((ImageView) home.cell(title("sea.jpg")).getChildAt(0))::getDrawable);

        home.cell(title("beach.jpg")).performClick();
        MediaViewerActivity viewer = Robolectric.buildActivity(MediaViewerActivity.class, shadowOf(home.activity).getNextStartedActivityForResult().intent).setup().get();
        MediaViewer images = viewer.findViewById(R.id.imageViewer);
        MediaItem shown = Background.waitFor(() -> viewer.findViewById(R.id.idProgressBar).getVisibility() == View.GONE
                && images.getPlayer(ImagePlayerView.class) != null ? images.getCurrentImage() : null);
        assertEquals(title("beach.jpg"), shown.title);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // Only the bounds of the cached file are decoded, which gives its size without loading its
        // pixels.
        try (FileInputStream file = new FileInputStream(MediaBrowserApp.diskCache.get(1, shown.cacheKey(), null))) { // the file that the viewer shows
            BitmapFactory.decodeStream(file, null, size);
        }
        // standIn() wrote every image at 1200x900, so this size means the viewer has the full
        // image and not a thumbnail.
        assertEquals(List.of(1200, 900), List.of(size.outWidth, size.outHeight));
    }

    @Test
    public void aRefusedSignatureAsksForSignInAgain() throws IOException {
        SignInSource source = addService();
        // Keeps the key's first value but swaps its secret, so the server refuses the signed
        // request and the next tap asks for sign-in again.
        source.useKey(new SignInSource.Key(source.key.a, "not the secret"));
        home.cell("Ann Example").performClick();
        grantAccess(home.activity);
        home.waitForTitles("Holiday", "Home");
    }
}
