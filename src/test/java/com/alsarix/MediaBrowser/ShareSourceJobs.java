/*
 * Base class for network share tests: subclasses supply the server command, the user and the
 * addresses, and every test runs against that server on a loopback port. startServer builds the
 * share tree in a temporary folder, reserves a port by opening and closing a ServerSocket, starts
 * the server with its output in a log and polls for up to 15 s until the port accepts a
 * connection; stopServer kills it. The tests add the share through the add-source screen, browse
 * it for thumbnails, the full image and a video played through the app's local web server, and
 * check that properties and sharing leave the password out. ThumbnailViewerActivityTest and
 * BookmarkActionsTest are reused to drive the browser.
 */
package com.alsarix.MediaBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.alsarix.MediaBrowser.views.ImagePlayerView;
import com.alsarix.MediaBrowser.views.MediaViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.parceler.LoadRequest;
import org.parceler.MediaItem;
import org.parceler.MediaFolder;
import org.parceler.MediaSource;
import org.parceler.InternalVideoPlayer;
import org.parceler.wq;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of a network share source, each against a real server that the test starts on a
 * loopback port, serving Home/cat.png, Trip/sea.jpg and Trip/clip.mp4
 */
public abstract class ShareSourceJobs {
    /**
     * Holds the share tree, the server log and any files a subclass creates; each test gets a new
     * one.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Root of the served tree, set before server is called.
     */
    protected File share;
    /**
     * Set before server is called, so subclasses can use it in their commands and addresses.
     */
    protected int port;
    /**
     * The running server process, destroyed after each test.
     */
    private Process server;
    /**
     * Server output, put into the failure message if the server never listens.
     */
    private File log;

    /** @return the command that serves the folder on the port to the user with the password */
    protected abstract ProcessBuilder server(File folder, String user, String password) throws Exception;

    /** @return the user that the server knows */
    protected abstract String user();

    /** @return the source's row on the add-source screen */
    protected abstract String row();

    /** @return the address entered in the setup, and the title of the root it adds */
    protected abstract String address();

    /**
     * The title the added root shows in the browser, which the setup test clicks.
     */
    protected abstract String rootTitle();

    /** @return the Uri of the share's root, with the user and password */
    protected abstract String root();

    /**
     * The extension picks the format, PNG for cat.png and JPEG at quality 95 for sea.jpg; the
     * whole image is one color.
     */
    private static void image(File file, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    @Before
    public void startServer() throws Exception {
        share = temp.newFolder("share");
        new File(share, "Home").mkdir();
        new File(share, "Trip").mkdir();
        image(new File(share, "Home/cat.png"), 64, 48, Color.BLUE);
        image(new File(share, "Trip/sea.jpg"), 200, 150, Color.RED);
        // clip.mp4 is 4096 zero bytes, not a real video; playback rests on Robolectric's shadows.
        Files.write(new File(share, "Trip/clip.mp4").toPath(), new byte[4096]);
        // Port 0 lets the system choose a free port; the socket is closed at once so the server
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        log = temp.newFile("server.log");
        // The password is secret, the one the setup test enters and root is expected to carry.
        server = server(share, user(), "secret").redirectErrorStream(true).redirectOutput(log).start();
        // Polls every 100 ms for up to 15000 ms: an accepted connection means the server listens
        // and the method returns, while an exited process ends the wait early.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (!server.isAlive())
                break;
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                // not yet listening
            }
        }
        // Reached on timeout or early exit, with the log's contents in the message.
        fail("The server did not start: " + new String(Files.readAllBytes(log.toPath())));
    }

    @After
    public void stopServer() throws Exception {
        server.destroy();
        // waitFor blocks until the process has ended, so it is gone before the next test starts.
        server.waitFor();
    }

    private static ThumbnailViewerActivityTest browser() {
        ThumbnailViewerActivityTest browser = new ThumbnailViewerActivityTest();
        // launch starts the browser activity that the test then drives through the helper's
        // fields.
        browser.launch();
        return browser;
    }

    @Test
    public void theSetupAddsTheShareWithTheRightPasswordOnly() throws Exception {
        ThumbnailViewerActivityTest browser = browser();
        // The add button starts the add-source screen for a result; the screen is built from that
        // intent and its result is handed back by hand later.
        browser.activity.actionBar.getAddBtn().performClick();
        ShadowActivity.IntentForResult add = shadowOf(browser.activity).getNextStartedActivityForResult();
        AddMediaSourceActivity sources = Robolectric.buildActivity(AddMediaSourceActivity.class, add.intent).setup().get();
        // Chooses the subclass's source in the list of source types.
        ThumbnailViewerActivityTest.viewWithText(sources.findViewById(R.id.navList), row()).performClick();
        ThumbnailViewerActivityTest.idle();
        ((EditText) sources.findViewById(R.id.idPath)).setText(address());
        ((EditText) sources.findViewById(R.id.idUser)).setText(user());
        ((EditText) sources.findViewById(R.id.idPassword)).setText("wrong");
        // A wrong password first.
        sources.findViewById(R.id.idAddBtn).performClick();
        // the error shows, or the sign-in dialog asks again
        String refused = sources.getString(R.string.error_invalid_username);
        // Either outcome counts as refused; in both the setup screen must stay open.
        Background.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()) || ShadowDialog.getLatestDialog() != null ? true : null);
        assertFalse(sources.isFinishing());

        ((EditText) sources.findViewById(R.id.idPassword)).setText("secret");
        sources.findViewById(R.id.idAddBtn).performClick();
        Background.waitFor(() -> sources.isFinishing() ? true : null);
        // Robolectric does not deliver results between activities, so the setup's result code and
        // intent are passed to the browser directly.
        shadowOf(browser.activity).receiveResult(add.intent, shadowOf(sources).getResultCode(), shadowOf(sources).getResultIntent());
        browser.waitForTitles(rootTitle());
        browser.cell(rootTitle()).performClick();
        // Opening the new root lists the share's two folders, which needs the stored user and
        // password.
        browser.waitForTitles("Home", "Trip");
    }

    @Test
    public void browsingShowsThumbnailsTheFullImageAndTheVideo() throws Exception {
        Uri root = Uri.parse(root());
        MediaSource source = wq.sourceFor(root);
        wq.getInstance().bookmarks.addChild(new MediaFolder(source, root, "Photos", 1000));
        // the video's frame, which the player decodes from the copy that the source takes
        MediaFolder trip = source.listChildren(null, source.listChildren(null, root, LoadRequest.DEFAULT, false).children.get(1).uri, LoadRequest.DEFAULT, false);
        Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(new File(RuntimeEnvironment.getApplication().getCacheDir(), trip.children.get(0).cacheKey()).getPath(), 1, frame);

        ThumbnailViewerActivityTest browser = browser();
        browser.waitForTitles("Photos");
        browser.cell("Photos").performClick();
        browser.waitForTitles("Home", "Trip");
        browser.cell("Trip").performClick();
        browser.waitForTitles("clip.mp4", "sea.jpg");
        // The thumbnail is the cell's first child; waitFor polls until its drawable is set.
        ImageView thumbnail = (ImageView) browser.cell("sea.jpg").getChildAt(0);
        Bitmap small = ((BitmapDrawable) Background.waitFor(thumbnail::getDrawable)).getBitmap();
        // The center pixel of the red image must have a red channel above 200, which allows for
        // scaling and JPEG loss.
        assertTrue(Color.red(small.getPixel(small.getWidth() / 2, small.getHeight() / 2)) > 200);

        browser.cell("sea.jpg").performClick();
        MediaViewer viewer = viewer(browser);
        ImagePlayerView player = Background.waitFor(() -> viewer.getPlayer(ImagePlayerView.class));
        // The decoded bitmap is read from the player's private field by reflection; its 200 by 150
        // size matches the file, not a thumbnail.
        Field bitmap = ImagePlayerView.class.getDeclaredField("bitmap");
        bitmap.setAccessible(true);
        Bitmap full = Background.waitFor(() -> {
            try {
                return (Bitmap) bitmap.get(player);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(200, full.getWidth());
        assertEquals(150, full.getHeight());

        // Robolectric's MediaPlayer plays what it is told of: the clip, 10 s long
        ShadowMediaPlayer.setMediaInfoProvider(media -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer the app creates is recorded, so the test can check what it was told to
        // play.
        ShadowMediaPlayer.setCreateListener((media, shadow) -> players.add(shadow));
        browser.cell("clip.mp4").performClick();
        MediaViewer video = viewer(browser);
        Background.waitFor(() -> video.getCurrentPlayer() instanceof InternalVideoPlayer ? true : null);
        assertEquals("clip.mp4", video.getCurrentImage().title);
        // played from the app's web server, once it runs
        ShadowMediaPlayer played = Background.waitFor(() -> players.isEmpty() || players.get(0).getState() != ShadowMediaPlayer.State.STARTED ? null : players.get(0));
        // serve is asked again for the current item, and its Uri must be a loopback http address
        // equal to the played data source.
        Uri served = MediaBrowserApp.playbackSession.serve(video.getCurrentImage());
        assertTrue(served.toString().startsWith("http://127.0.0.1:"));
        assertEquals(DataSource.toDataSource(served.toString()), played.getDataSource());
    }

    @Test
    public void propertiesAndShareShowTheAddressWithoutThePassword() throws Exception {
        BookmarkActionsTest actions = new BookmarkActionsTest();
        String address = root().replace(":secret", "");
        // Properties list the source's row, the address without password, the user name and the
        // server's host and port, one per line.
        assertEquals("Source: " + row() + "\nAddress: " + address + "\nUser name: " + user() + "\nServer: 127.0.0.1:" + port, actions.properties(Uri.parse(root())));
        actions.choose("Photos", R.id.action_share_bookmark);
        // Sharing goes through a chooser, so the text sent is in the intent held in EXTRA_INTENT.
        Intent send = shadowOf(actions.browser.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(address, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static MediaViewer viewer(ThumbnailViewerActivityTest browser) {
        // Clicking a cell starts the viewer for a result; the viewer activity is built from that
        // intent and its MediaViewer returned.
        ShadowActivity.IntentForResult started = shadowOf(browser.activity).getNextStartedActivityForResult();
        MediaViewerActivity activity = Robolectric.buildActivity(MediaViewerActivity.class, started.intent).setup().get();
        return activity.findViewById(R.id.imageViewer);
    }
}
