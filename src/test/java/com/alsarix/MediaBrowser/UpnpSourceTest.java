/*
 * Robolectric tests of the UPnP/DLNA source against a real rclone serve dlna process on loopback.
 * Before the class runs, two ip commands must succeed: one turns on multicast for lo and one
 * routes the SSDP group there. Each test fills a shared folder with generated PNGs and starts the
 * server on a free port. It then drives the browser through a ThumbnailViewerActivityTest instance
 * that JUnit does not run, so that instance's rule and @Before never apply and the home screen
 * holds only the server bookmark. After each test the server process is destroyed and waited for.
 */
package com.alsarix.MediaBrowser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.alsarix.MediaBrowser.views.ImagePlayerView;
import com.alsarix.MediaBrowser.views.MediaViewer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.parceler.MediaFolder;
import org.parceler.wq;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/** The UPnP/DLNA source against rclone's DLNA server, which shares Holiday/beach.png, Garden/rose.png and hidden names */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class UpnpSourceTest {
    /**
     * The friendly name the server is started with. The setup screen lists the server under it,
     * and the home cell uses it as its title.
     */
    private static final String NAME = "Test media server";
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final ThumbnailViewerActivityTest browser = new ThumbnailViewerActivityTest();
    private Process server;
    private int port;

    /** SSDP on the loopback interface: multicast on, the SSDP group routed there from 127.0.0.1 */
    @BeforeClass
    public static void multicastOnLoopback() throws Exception {
        // Each command is split on spaces and run with the test's own output. A nonzero exit fails
        // with the command as the message, for example when the process lacks rights to change
        // network settings.
        for (String command : new String[]{"ip link set lo multicast on", "ip route replace 239.255.255.250/32 dev lo src 127.0.0.1"})
            assertEquals(command, 0, new ProcessBuilder(command.split(" ")).inheritIO().start().waitFor());
    }

    private static void image(File file, int color) throws Exception {
        // The names include subfolders such as Holiday/ and .hidden/, which must exist before the
        // file is written.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the centre-pixel checks can expect exactly Color.BLUE.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Starts rclone serve dlna on a free loopback port and waits until it answers SSDP */
    private void startServer() throws Exception {
        File share = temp.newFolder("share");
        image(new File(share, "Holiday/beach.png"), Color.BLUE);
        image(new File(share, "Garden/rose.png"), Color.RED);
        // A hidden file and a hidden folder. The browse test expects only Garden and Holiday at
        // the root, so neither may be listed.
        image(new File(share, ".hidden.jpg"), Color.RED);
        image(new File(share, ".hidden/rose.png"), Color.RED);
        // Binding port 0 gets a free port from the OS. The socket is closed right away so rclone
        // can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Standard error is merged into standard output, so the SSDP startup line can be read from
        // one stream.
        server = new ProcessBuilder("rclone", "serve", "dlna", "--addr", "127.0.0.1:" + port, "--name", NAME,
                "--interface", "lo", share.getPath()).redirectErrorStream(true).start();
        BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the log reports SSDP started and prints the lines before it, so discovery
        // is only tried once the server announces itself.
        for (String line = log.readLine(); !line.contains("Started SSDP"); line = log.readLine())
            System.out.println(line);
    }

    @After
    public void stopServer() throws Exception {
        // server is null when a test ends before startServer ran. JUnit makes a new instance for
        // each test, so the field never holds the previous test's process.
        if (server != null) {
            server.destroy();
            // Waiting for the exit ensures the process is gone before the next test starts its
            // own.
            server.waitFor();
        }
    }

    /** Opens the add-source screen from the browser's add button and picks the UPnP/DLNA row */
    private AddMediaSourceActivity upnpSetup(ShadowActivity.IntentForResult add) {
        // Each call builds a new add-source screen from the same captured intent, so the search
        // starts over. Clicking the UPnP/DLNA row is what starts the search.
        AddMediaSourceActivity sources = Robolectric.buildActivity(AddMediaSourceActivity.class, add.intent).setup().get();
        ThumbnailViewerActivityTest.viewWithText(sources.findViewById(R.id.navList), sources.getString(R.string.upnp_name)).performClick();
        return sources;
    }

    @Test
    public void theSetupFindsTheServerByNameAndAddsItsRootToTheHomeScreen() throws Exception {
        browser.launch();
        browser.activity.actionBar.getAddBtn().performClick();
        ShadowActivity.IntentForResult add = shadowOf(browser.activity).getNextStartedActivityForResult();
        AddMediaSourceActivity sources = upnpSetup(add);
        String none = sources.getString(R.string.upnp_none_found);
        // With no server running yet, the search ends with the none-found row.
        Background.waitFor(() -> ThumbnailViewerActivityTest.viewWithText(sources.findViewById(R.id.navList), none));

        startServer();
        // The second search runs after the server announced itself, and the row titled NAME
        // appears and is clicked.
        AddMediaSourceActivity again = upnpSetup(add);
        Background.waitFor(() -> ThumbnailViewerActivityTest.viewWithText(again.findViewById(R.id.navList), NAME)).performClick();
        Background.waitFor(() -> again.isFinishing() ? true : null);
        shadowOf(browser.activity).receiveResult(add.intent, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        browser.waitForTitles(NAME);
        assertEquals(Uri.parse("upnp://127.0.0.1:" + port + "/rootDesc.xml"), wq.getInstance().bookmarks.children.get(0).uri);
    }

    @Test
    public void browsingListsFoldersAndImagesWithThumbnailsAndAnImageOpensAtFullSize() throws Exception {
        startServer();
        Uri root = Uri.parse("upnp://127.0.0.1:" + port + "/rootDesc.xml");
        // Adds the server's root as a bookmark directly, so this test skips the setup screen.
        wq.getInstance().bookmarks.addChild(new MediaFolder(wq.sourceFor(root), root, NAME, 1000));
        browser.launch();
        browser.waitForTitles(NAME);
        browser.cell(NAME).performClick();
        // Only the two visible folders, in name order. The dot-named entries are left out.
        browser.waitForTitles("Garden", "Holiday");
        browser.cell("Holiday").performClick();
        browser.waitForTitles("beach.png");
        ImageView thumbnail = (ImageView) browser.cell("beach.png").getChildAt(0);
        // Polls until the thumbnail has a bitmap and then returns it. Its centre pixel must be the
        // blue of beach.png.
        Bitmap thumb = Background.waitFor(() -> thumbnail.getDrawable() == null ? null : ((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
        assertEquals(Color.BLUE, thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2));

        browser.cell("beach.png").performClick();
        // The viewer is built by hand from the intent the browser started it with for a result.
        Intent open = shadowOf(browser.activity).getNextStartedActivityForResult().intent;
        MediaViewer viewer = Robolectric.buildActivity(MediaViewerActivity.class, open).setup().get().findViewById(R.id.imageViewer);
        // Waits until the viewer has created an image player for the item.
        Background.waitFor(() -> viewer.getPlayer(ImagePlayerView.class));
        assertEquals("beach.png", viewer.getCurrentImage().title);
        View player = (View) viewer.getCurrentPlayer();
        // Draws the player into a bitmap of its own size. A blue centre shows the image itself is
        // displayed, not only the thumbnail.
        Bitmap shown = Bitmap.createBitmap(player.getWidth(), player.getHeight(), Bitmap.Config.ARGB_8888);
        player.draw(new Canvas(shown));
        assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }
}
