/*
 * Drives the Dropbox source end to end under Robolectric, against a local DropboxServer that
 * serves a temporary account folder. The server's address reaches the app only through the
 * mediabrowser.api.base system property, which dropbox() sets and stop() clears. addDropbox() goes
 * through the steps in the order a user would: the home screen's add button, the add-source list
 * and the sign-in button. opened() then catches the browser intent, grant() plays the user's
 * consent against the server, and deliver() hands the redirect to the activity that the manifest
 * picks. A ThumbnailViewerActivityTest instance drives the home screen for browsing, opening an
 * image, recovering from a refused token and playing a video.
 */
package com.alsarix.MediaBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.alsarix.MediaBrowser.core.activity.AuthenticationActivity;
import com.alsarix.MediaBrowser.sources.CloudBrowsing;
import com.alsarix.MediaBrowser.sources.DropboxSource;
import com.alsarix.MediaBrowser.views.ImagePlayerView;
import com.alsarix.MediaBrowser.views.MediaViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.parceler.MediaFolder;
import org.parceler.MediaSource;
import org.parceler.SignInSource;
import org.parceler.wq;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.DropboxServer;

/** The Dropbox, signed in and browsed from the home screen, served by the stand-in */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class DropboxSourceTest {
    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so every test starts
     * from an account that dropbox() builds anew.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Not run as a test here: this instance only lends its launch, cell and title helpers, and its
     * activity and controller fields, for the home screen.
     */
    private final ThumbnailViewerActivityTest home = new ThumbnailViewerActivityTest();
    private DropboxServer server;

    /** The Dropbox of Ann Example: Holiday and Home, three 1200x900 images each, taken on days 1 to 3 */
    @Before
    public void dropbox() throws IOException {
        // The folder's name is the title that the tests expect for the root after sign-in.
        File account = temp.newFolder("Ann Example");
        images(new File(account, "Holiday"), "sea.jpg", "beach.jpg", "alps.jpg");
        images(new File(account, "Home"), "cat.jpg", "dog.jpg", "tree.jpg");
        // The app finds the server only through the system property set next, so the property must
        // be in place before any test launches an activity.
        server = new DropboxServer(account, 0);
        System.setProperty("mediabrowser.api.base", server.base());
    }

    @After
    public void stop() {
        // Cleared before the server stops, so that no later test reaches this server's address.
        System.clearProperty("mediabrowser.api.base");
        server.stop();
    }

    private static void images(File dir, String... names) throws IOException {
        dir.mkdir();
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i]);
            Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
            // Each image gets its own colour. Shift binds tighter than OR, so i = 0 gives
            // 0xFF0000C0, i = 1 gives 0xFF00C000 and i = 2 gives 0xFFC00000.
            bitmap.eraseColor(0xFF000000 | 0xC0 << (8 * i));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The EXIF tag is added after compress, which writes only the pixels; saveAttributes
            // rewrites the file with the tag in it.
            ExifInterface exif = new ExifInterface(file.getPath());
            // Each image gets day i + 1 of the same month, so sorting by time keeps the order
            // given. A single-digit day holds for at most nine names.
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:0" + (i + 1) + " 10:00:00");
            exif.saveAttributes();
        }
    }

    /** @return the page that the app opened in the browser */
    private static Intent opened(Activity activity) {
        // Each poll takes the next started intent off the queue, so an intent with another action
        // is dropped and polling goes on until a VIEW intent turns up.
        return Background.waitFor(() -> {
            Intent started = shadowOf(activity).getNextStartedActivity();
            return started != null && Intent.ACTION_VIEW.equals(started.getAction()) ? started : null;
        });
    }

    /** Stands in for the browser: the user grants access on the page; @return the provider's redirect */
    private static Intent grant(Intent page) throws IOException {
        // Redirects are not followed, so the server's redirect answer itself comes back, with the
        // app's callback URI in its Location header.
        OkHttpClient browser = MediaBrowserApp.httpClient.newBuilder().followRedirects(false).build();
        try (Response response = browser.newCall(new Request.Builder().url(page.getData().toString()).build()).execute()) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(response.header("Location")));
        }
    }

    /** Delivers the redirect to the activity that its intent filter picks */
    private void deliver(Intent redirect) {
        // Resolution then matches only filters that declare BROWSABLE, as for a link that a
        // browser opens.
        redirect.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(redirect, 0);
        // Proves that the manifest routes the redirect to the Redirect activity before that
        // activity is built with it by hand.
        assertEquals(AuthenticationActivity.Redirect.class.getName(), target.activityInfo.name);
        Robolectric.buildActivity(AuthenticationActivity.Redirect.class, redirect).setup();
    }

    /** Adds the Dropbox on the add-source screen, signing in */
    private void addDropbox() throws IOException {
        home.launch();
        home.activity.actionBar.getAddBtn().performClick();
        // The add button starts the add-source screen for a result; the intent is kept so that the
        // result can be handed back at the end.
        ShadowActivity.IntentForResult add = shadowOf(home.activity).getNextStartedActivityForResult();
        AddMediaSourceActivity sources = Robolectric.buildActivity(AddMediaSourceActivity.class, add.intent).setup().get();
        ThumbnailViewerActivityTest.viewWithText(sources.findViewById(R.id.navList), "Dropbox").performClick();
        // Runs what the tap on Dropbox queued, so the sign-in button is on the list before it is
        // looked up.
        ThumbnailViewerActivityTest.idle();
        ThumbnailViewerActivityTest.viewWithText(sources.findViewById(R.id.navList), app.getString(R.string.signin_button)).performClick();
        deliver(grant(opened(sources)));
        // The add-source screen finishes once sign-in has gone through. Its result code and intent
        // are then given to the home activity as if the screen had returned.
        Background.waitFor(() -> sources.isFinishing() ? true : null);
        shadowOf(home.activity).receiveResult(add.intent, shadowOf(sources).getResultCode(), shadowOf(sources).getResultIntent());
    }

    @Test
    public void signingInAddsTheDropboxNamedAfterTheAccount() throws IOException {
        addDropbox();
        home.waitForTitles("Ann Example");
    }

    @Test
    public void theBookmarkKeepsItsTokenAndListsFoldersThumbnailsAndFullImages() throws Exception {
        // Set before sign-in so that the new bookmark lists by date; the order checked below
        // depends on it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("sort_dropbox", MediaSource.SORT_DATE).commit();
        addDropbox();
        home.waitForTitles("Ann Example");
        home.controller.pause().stop().destroy(); // the bookmarks are saved
        MediaBrowserApp.homeScreen = null; // and read again by the next start

        // This launch rebuilds the home screen from the saved bookmarks, so listing the folders
        // below shows that the token was kept.
        home.launch();
        home.waitForTitles("Ann Example");
        home.cell("Ann Example").performClick();
        home.waitForTitles("Holiday", "Home");
        home.cell("Holiday").performClick();
        home.waitForTitles("sea.jpg", "beach.jpg", "alps.jpg"); // by the EXIF time, the last on page two
        // A drawable on the first child of the last cell shows that thumbnails reached the end of
        // the listing.
        Background.waitFor(((ImageView) home.cell("alps.jpg").getChildAt(0))::getDrawable);

        home.cell("beach.jpg").performClick();
        Intent show = shadowOf(home.activity).getNextStartedActivityForResult().intent;
        MediaViewer viewer = Robolectric.buildActivity(MediaViewerActivity.class, show).setup().get().findViewById(R.id.imageViewer);
        // ImagePlayerView's private bitmap field is read by reflection to get the decoded image at
        // the size at which it was loaded.
        Field shown = ImagePlayerView.class.getDeclaredField("bitmap");
        shown.setAccessible(true);
        // Polls until the viewer has an ImagePlayerView whose bitmap is set; an
        // IllegalAccessException from reflection becomes a test failure.
        Bitmap image = Background.waitFor(() -> {
            try {
                ImagePlayerView player = viewer.getPlayer(ImagePlayerView.class);
                return player == null ? null : (Bitmap) shown.get(player);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("beach.jpg", viewer.getCurrentImage().title);
        // The images were written at 1200x900, so this size means the viewer got the full file and
        // not a thumbnail.
        assertEquals(List.of(1200, 900), List.of(image.getWidth(), image.getHeight()));
    }

    @Test
    public void aRefusedTokenAsksForSignInAgainAndCancellingLeavesTheError() throws Exception {
        ((SignInSource) wq.sourceFor(DropboxSource.ROOT)).useKey(new SignInSource.Key("expired", null));
        // The source gets a key with the token "expired", and a bookmark for its root is added
        // without signing in, so the first listing request is refused.
        wq.getInstance().bookmarks.addChild(new MediaFolder(wq.sourceFor(DropboxSource.ROOT), DropboxSource.ROOT, "Ann Example", 1000));
        home.launch();
        home.waitForTitles("Ann Example");
        home.cell("Ann Example").performClick();
        // The refused request opens the sign-in page; its intent is taken off the queue, but the
        // page is never visited.
        opened(home.activity);
        // The user cancels: the redirect carries error=access_denied in place of a grant and goes
        // through the same filter check.
        deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(SignInSource.REDIRECT_URI + "?error=access_denied")));
        ThumbnailViewerActivityTest.idle();
        assertEquals(List.of("Ann Example"), home.titles()); // still the home screen: the folder is not loaded
        // The toast still reports the refused listing's 401, not the cancelled sign-in.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Response code:401"));

        home.cell("Ann Example").performClick(); // tapped again, it asks again
        // This time the page is granted, and the new token lists the folders.
        deliver(grant(opened(home.activity)));
        home.waitForTitles("Holiday", "Home");
    }

    @Test
    public void tappingAVideoPlaysItAndItsCellHasAThumbnail() throws Exception {
        // Written before sign-in into the account's Home folder, so the server lists it alongside
        // the three images.
        File video = new File(temp.getRoot(), "Ann Example/Home/clip.mp4");
        Files.writeString(video.toPath(), "an MP4's bytes");
        addDropbox();
        home.waitForTitles("Ann Example");
        home.cell("Ann Example").performClick();
        home.waitForTitles("Holiday", "Home");
        home.cell("Home").performClick();
        home.waitForTitles("cat.jpg", "clip.mp4", "dog.jpg", "tree.jpg");
        // The video's cell must get a drawable before playback is checked.
        Background.waitFor(((ImageView) home.cell("clip.mp4").getChildAt(0))::getDrawable);
        // Hands the home activity, the clip's cell and the local file to the shared playback check
        // in CloudBrowsing.
        CloudBrowsing.playsTheVideo(home.activity, home.cell("clip.mp4"), video);
    }
}
