/*
 * Drives a cloud source through the app's screens against a local server. Before each test, five
 * 400 by 300 JPEGs are written into two subfolders and served two items to a page, and the
 * server's base address is put in the mediabrowser.api.base system property, which is cleared
 * afterwards. Subclasses supply the server factory, the root Uri and the endpoints. launch
 * optionally bookmarks the root with a token and opens the home grid; tests then click cells and
 * poll titles() and thumbnails through Background.waitFor while idling the main looper. grant
 * completes a sign-in by following the authorize page's redirect into
 * AuthenticationActivity.Redirect.
 */
package com.alsarix.MediaBrowser.sources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsarix.MediaBrowser.AddMediaSourceActivity;
import com.alsarix.MediaBrowser.Background;
import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.MediaViewerActivity;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.ThumbnailViewerActivity;
import com.alsarix.MediaBrowser.ThumbnailViewerActivityWithCoachMarkDlg;
import com.alsarix.MediaBrowser.core.activity.AuthenticationActivity;
import com.alsarix.MediaBrowser.httpd.WebServerService;
import com.alsarix.MediaBrowser.views.CustomActionBar;
import com.alsarix.MediaBrowser.views.MediaViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.parceler.MediaItem;
import org.parceler.MediaFolder;
import org.parceler.SignInSource;
import org.parceler.InternalVideoPlayer;
import org.parceler.wq;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.CloudServer;

/**
 * The jobs of a cloud source, tried as a user would, against its stand-in server serving Ann's
 * images in two folders, listed two to a page
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public abstract class CloudBrowsing {
    /**
     * A fresh folder for each test holds the files that the server serves.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Set in startServer and stopped in stopServer; subclasses and token() call issueCode on it.
     */
    protected CloudServer server;
    /**
     * Set by launch; titles and cell read its grid, so launch must run before either is used.
     */
    protected ThumbnailViewerActivity browser;
    /**
     * Takes the folder to serve and the page size; startServer passes 2.
     */
    private final BiFunction<File, Integer, CloudServer> standIn;
    private final Uri root;
    /**
     * authorizeUrl may be null when a subclass overrides grant, as GoogleDriveSourceTest does.
     */
    private final String tokenUrl, authorizeUrl;

    /**
     * @param standIn  makes the stand-in serving a folder, so many items to a page
     * @param root     the service's root Uri
     * @param tokenUrl the service's token endpoint
     */
    protected CloudBrowsing(BiFunction<File, Integer, CloudServer> standIn, Uri root, String tokenUrl, String authorizeUrl) {
        this.standIn = standIn;
        this.root = root;
        this.tokenUrl = tokenUrl;
        this.authorizeUrl = authorizeUrl;
    }

    /**
     * Stands in for the browser: the authorize page that the host opened gives its redirect with
     * the code, which goes back to the app
     */
    protected void grant(Activity host) throws Exception {
        // getNextStartedActivity removes each intent it returns, so intents other than view
        // intents are dropped while polling continues until a view intent, the authorize page,
        // appears.
        Intent page = Background.waitFor(() -> {
            Intent started = shadowOf(host).getNextStartedActivity();
            return started == null || Intent.ACTION_VIEW.equals(started.getAction()) ? started : null;
        });
        // The opened page must be the authorize endpoint followed by a query string.
        assertTrue(page.getDataString().startsWith(authorizeUrl + "?"));
        // With redirects turned off, the response keeps the redirect in its Location header
        // instead of following it; the client otherwise copies the app's client settings.
        OkHttpClient browser = MediaBrowserApp.httpClient.newBuilder().followRedirects(false).build();
        try (Response redirect = browser.newCall(new Request.Builder().url(page.getDataString()).build()).execute()) {
            // Delivering the redirect as a view intent to AuthenticationActivity.Redirect hands
            // the code back to the app, as a browser would.
            Robolectric.buildActivity(AuthenticationActivity.Redirect.class, new Intent(Intent.ACTION_VIEW, Uri.parse(redirect.header("Location")))).setup();
        }
    }

    @Before
    public void startServer() throws Exception {
        File ann = temp.newFolder("Ann");
        for (String name : new String[]{"Holiday/c.jpg", "Holiday/a.jpg", "Holiday/b.jpg", "Pets/cat.jpg", "Pets/dog.jpg"}) {
            new File(ann, name).getParentFile().mkdirs();
            // The files are written in the order c, a, b; the browsing test expects them listed as
            // a, b, c.
            ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(ann, name));
        }
        // With two items to a page, the three files in Holiday span two pages, so a full listing
        // also exercises paging.
        server = standIn.apply(ann, 2);
        // The address returned by start is published here and cleared in stopServer, so it does
        // not carry over to other tests.
        System.setProperty("mediabrowser.api.base", server.start(0));
    }

    @After
    public void stopServer() {
        System.clearProperty("mediabrowser.api.base");
        server.stop();
    }

    /** @return a token from the stand-in's token endpoint */
    protected String token() throws Exception {
        // An authorization_code grant using a fresh code from the server.
        FormBody form = new FormBody.Builder().add("grant_type", "authorization_code").add("code", server.issueCode()).build();
        try (Response response = MediaBrowserApp.httpClient.newCall(new Request.Builder().url(tokenUrl).post(form).build()).execute()) {
            // Gson reads access_token from the JSON body; the response is closed by
            // try-with-resources.
            return com.google.gson.JsonParser.parseString(response.body().string()).getAsJsonObject().get("access_token").getAsString();
        }
    }

    /** Starts the app on the home screen, with a bookmark of the root signed in with the token */
    protected void launch(String token) throws Exception {
        // A null token launches with no bookmark, and the home grid is then expected to be empty.
        if (token != null) {
            SignInSource source = (SignInSource) wq.sourceFor(root);
            source.key = new SignInSource.Key(token, null);
            // The key built from the token is stored on the source and applied with useKey before
            // the root is bookmarked.
            source.useKey(source.key);
            wq.getInstance().bookmarks.addChild(new MediaFolder(source, root, "Ann", 1000));
        }
        // The package's launch intent opens the home screen the way the launcher would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        browser = Robolectric.buildActivity(ThumbnailViewerActivityWithCoachMarkDlg.class, launch).setup().get();
        waitForTitles(token == null ? new String[0] : new String[]{"Ann"});
    }

    protected List<String> titles() {
        List<String> titles = new ArrayList<>();
        ViewGroup grid = browser.findViewById(R.id.idRecyclerViewer);
        for (int i = 0; i < grid.getChildCount(); i++)
            titles.add(((TextView) find(grid.getChildAt(i), TextView.class::isInstance)).getText().toString());
        return titles;
    }

    protected void waitForTitles(String... titles) {
        Background.waitFor(() -> {
            // Each poll idles the main looper by 20 ms, so posted UI work and adapter updates run
            // between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return titles().equals(List.of(titles)) ? true : null;
        });
    }

    protected ViewGroup cell(String title) {
        // If the title is absent, indexOf gives -1 and getChildAt returns null, so a later
        // performClick throws.
        return (ViewGroup) ((ViewGroup) browser.findViewById(R.id.idRecyclerViewer)).getChildAt(titles().indexOf(title));
    }

    /**
     * Pre-order depth-first search; it returns the first view that matches the test, or null. The
     * instanceof check in the loop condition means a plain view is never searched for children.
     */
    private static View find(View view, Predicate<View> test) {
        if (test.test(view))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void signingInFromTheAddSourceScreenPutsTheRootNamedAfterTheAccountOnTheHomeScreen() throws Exception {
        launch(null);
        ((CustomActionBar) browser.findViewById(R.id.idActionbar)).getAddBtn().performClick();
        // The add button starts the add-source screen for result; the intent is kept so that the
        // result can be routed back.
        ShadowActivity.IntentForResult add = shadowOf(browser).getNextStartedActivityForResult();
        AddMediaSourceActivity sources = Robolectric.buildActivity(AddMediaSourceActivity.class, add.intent).setup().get();
        String name = wq.sourceFor(root).getName(sources);
        // Clicks the list entry whose text equals the source's display name.
        find(sources.findViewById(R.id.navList), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(name)).performClick();
        // Idling lets the click handling run before the add button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        sources.findViewById(R.id.idAddBtn).performClick();
        grant(sources);
        Background.waitFor(() -> sources.isFinishing() ? true : null);
        // receiveResult delivers the add screen's result code and intent to the browser, as
        // onActivityResult would.
        shadowOf(browser).receiveResult(add.intent, shadowOf(sources).getResultCode(), shadowOf(sources).getResultIntent());
        waitForTitles("Ann");
        thumbnail("Ann");
    }

    @Test
    public void aRefusedTokenAsksForSignInAgainAndThenTheFolderLoads() throws Exception {
        // "stale" is not a token obtained from token(); the folder loads only after grant
        // completes a new sign-in.
        launch("stale");
        cell("Ann").performClick();
        grant(browser);
        waitForTitles("Holiday", "Pets");
        thumbnail("Holiday");
        thumbnail("Pets");
    }

    /** Waits for the cell's thumbnail (a load cancelled mid-decode can abort Robolectric's native graphics) */
    private void thumbnail(String title) {
        // The method reference is bound to the ImageView found at call time; getDrawable is polled
        // until it is non-null.
        Background.waitFor(((ImageView) find(cell(title), ImageView.class::isInstance))::getDrawable);
    }

    @Test
    public void browsingListsFoldersAndImagesWithThumbnailsAndOpensTheFullImage() throws Exception {
        launch(token());
        thumbnail("Ann");
        cell("Ann").performClick();
        waitForTitles("Holiday", "Pets");
        thumbnail("Holiday");
        thumbnail("Pets");
        cell("Holiday").performClick();
        // The names are sorted even though they were written as c, a, b, and they span two pages.
        waitForTitles("a.jpg", "b.jpg", "c.jpg");
        for (String title : titles())
            thumbnail(title);

        cell("b.jpg").performClick();
        // Clicking an image starts the viewer for result; its intent is used to build the viewer.
        Intent viewer = shadowOf(browser).getNextStartedActivityForResult().intent;
        MediaViewer view = Robolectric.buildActivity(MediaViewerActivity.class, viewer).setup().get().findViewById(R.id.imageViewer);
        MediaItem shown = Background.waitFor(view::getCurrentImage);
        assertEquals("b.jpg", shown.title);
        // The cached bitmap is 400 px wide, the width written in startServer.
        assertEquals(400, Background.waitFor(() -> MediaBrowserApp.imageCache.get(shown, true)).getBitmap().getWidth());
    }

    /**
     * Taps the video's cell: the internal player plays it from the app's web server, which serves
     * the file's bytes; @return the viewer
     */
    public static MediaViewer playsTheVideo(Activity browser, View cell, File video) throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source reports a duration of 10000 ms and no preparation delay, so playback
        // can start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(media -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Collects the shadow of each player created, so the first one can be inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        cell.performClick();
        MediaViewer view = Robolectric.buildActivity(MediaViewerActivity.class, shadowOf(browser).getNextStartedActivityForResult().intent).setup().get().findViewById(R.id.imageViewer);
        // Waits until the viewer's current player is an InternalVideoPlayer and the first created
        // player has reached STARTED.
        ShadowMediaPlayer played = Background.waitFor(() -> view.getCurrentPlayer() instanceof InternalVideoPlayer && !players.isEmpty()
                && players.get(0).getState() == ShadowMediaPlayer.State.STARTED ? players.get(0) : null);
        assertEquals(video.getName(), view.getCurrentImage().title);
        // The web server service is created so that the player's source URL can be fetched, and it
        // is destroyed once the bytes have been read.
        ServiceController<WebServerService> server = Robolectric.buildService(WebServerService.class).create();
        try (InputStream in = new URL(played.getSourceUri().toString()).openStream()) {
            // The bytes served at the player's source URL must equal the file's bytes exactly.
            assertArrayEquals(Files.readAllBytes(video.toPath()), in.readAllBytes());
        }
        server.destroy();
        return view;
    }

    @Test
    public void tappingAVideoPlaysItAndItsCellHasAThumbnail() throws Exception {
        File video = new File(temp.getRoot(), "Ann/Pets/clip.mp4");
        // The file holds plain text, not real video; the player's media info comes from the
        // provider set in playsTheVideo.
        Files.writeString(video.toPath(), "an MP4's bytes");
        launch(token());
        cell("Ann").performClick();
        waitForTitles("Holiday", "Pets");
        cell("Pets").performClick();
        // The video is listed by name between the two images.
        waitForTitles("cat.jpg", "clip.mp4", "dog.jpg");
        thumbnail("clip.mp4");
        playsTheVideo(browser, cell("clip.mp4"), video);
    }
}
