/*
 * Robolectric tests of MediaViewerActivity's slideshow with videos and music. ShadowMediaPlayer
 * gives every source 10 s of media, prepared at once, and records each player's shadow as it is
 * created, so the newest one can be checked. Each folder holds a.jpg and b.jpg plus 100000-byte
 * media files whose names pick the handling. Preferences written before open choose muting,
 * background music, the external player and shuffle. Moving the main looper clock with idle drives
 * both the slideshow timers and the fake playback, and shown polls until the expected item is
 * displayed. The tests cover internal playback, an external player fed by WebServerService,
 * shuffled background music and the HDMI plug broadcast.
 */
package com.alsarix.MediaBrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alsarix.MediaBrowser.core.activity.FullscreenActivity;
import com.alsarix.MediaBrowser.httpd.WebServerService;
import com.alsarix.MediaBrowser.views.ImagePlayerView;
import com.alsarix.MediaBrowser.views.MediaViewer;
import com.alsarix.MediaBrowser.views.MediaViewerOverlay;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.parceler.MediaItem;
import org.parceler.InternalVideoPlayer;
import org.parceler.ExternalVideoPlayer;
import org.parceler.MessagePlayer;
import org.parceler.wu;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoPlaybackTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Every MediaPlayer made, in order */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<MediaViewerActivity> controller;
    private MediaViewerActivity activity;
    private MediaViewer viewer;

    @Before
    public void setUp() {
        // Media of 10 s each, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The listener adds each new player's shadow to players in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Puts two images, the videos and tracks of the names (a frame for each video) in the folder */
    private File folder(File dir, String... media) throws IOException {
        // The two JPEGs sort before the media names used here, so a run started without a
        // selection begins on a.jpg.
        dir.mkdirs();
        Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (String name : new String[]{"a.jpg", "b.jpg"})
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        for (String name : media) {
            File file = new File(dir, name);
            byte[] bytes = new byte[100000];
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = (byte) (i * 7 + name.length());
            Files.write(file.toPath(), bytes);
            if (!name.endsWith(".mp3"))
                ShadowMediaMetadataRetriever.addFrame(file.getPath(), 1, frame);
        }
        return dir;
    }

    private static void setting(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        (value instanceof Boolean ? editor.putBoolean(key, (Boolean) value) : editor.putString(key, (String) value)).commit();
    }

    private void open(Uri folder, String selected, boolean run) {
        // With a null selection no image URI is passed. Otherwise the selected file's URI is the
        // folder URI with the name appended.
        Uri image = selected == null ? null : folder.buildUpon().appendPath(selected).build();
        controller = Robolectric.buildActivity(MediaViewerActivity.class, MediaViewerActivity.createIntent(
                RuntimeEnvironment.getApplication(), new MediaItem(null, folder, "media", 0, 0), image, run, false)).setup();
        activity = controller.get();
        viewer = activity.findViewById(R.id.imageViewer);
    }

    /** Waits until the viewer shows the item in a player of the type */
    private void shown(String name, Class<?> player) {
        // An item counts as shown only when a player of the type exists, the current item has the
        // name and the progress bar is gone, so loading has finished.
        Background.waitFor(() -> viewer.getPlayer(player) != null && viewer.getCurrentImage().title.equals(name)
                && activity.findViewById(R.id.idProgressBar).getVisibility() == View.GONE ? true : null);
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock on by the given time and runs what falls due.
        // idle(0) only runs the tasks already due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private MediaViewerOverlay overlay() {
        return activity.findViewById(R.id.mediaController);
    }

    @Test
    public void theInternalPlayerPlaysInTheSlideshowWithItsSeekBar() throws Exception {
        setting("mute_video", true);
        setting("background_music", false);
        // The folder holds a.jpg, b.jpg, c.mp4, d.mp3 and e.avi, and the slideshow starts on c.mp4
        // with auto-advance on.
        open(Uri.fromFile(folder(temp.newFolder("media"), "c.mp4", "d.mp3", "e.avi")), "c.mp4", true);
        shown("c.mp4", InternalVideoPlayer.class);
        idle(0);
        ShadowMediaPlayer video = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, video.getState());
        // With mute_video on, the left volume is 0 and a muted toast appears.
        assertEquals(0f, video.getLeftVolume(), 0f);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.video_playback_muted)));

        MediaViewerOverlay overlay = overlay();
        idle(2000);
        // At 2 s of a 10 s video the progress is 200, that is one unit per 10 ms, within 2 units.
        assertEquals(200, overlay.seekBar.getProgress(), 2.0);
        assertEquals("0:02", overlay.currentTimeView.getText().toString());
        // The remaining time is -0:07 or -0:08 depending on rounding.
        assertTrue(overlay.remainingTimeView.getText().toString().matches("-0:0[78]"));
        // Each right key moves 100 ms, so 30 presses move 3 s: 2000+3000 gives about 5000 ms.
        for (int i = 0; i < 30; i++) // 3 s on
            overlay.seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle(0);
        InternalVideoPlayer player = viewer.getPlayer(InternalVideoPlayer.class);
        assertEquals(5000, player.getCurrentPosition(), 100.0);

        overlay.btnPlayPause.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, video.getState());
        int paused = player.getCurrentPosition();
        // While paused, 3 s of looper time leave the position unchanged.
        idle(3000);
        assertEquals(paused, player.getCurrentPosition());
        overlay.btnPlayPause.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, video.getState());

        // From 5 s, the remaining 5 s of the 10 s video take it to the end. The next item shown is
        // e.avi, as a message player rather than a video.
        idle(5000); // the end: on to the video that only an external player plays
        shown("e.avi", MessagePlayer.class);
        assertEquals(activity.getString(R.string.error_requires_external_video_player), ((TextView) viewer.getCurrentPlayer()).getText().toString());

        ShadowToast.reset();
        // showAt(-1, true) steps back one item, to c.mp4, and plays it again.
        viewer.showAt(-1, true);
        shown("c.mp4", InternalVideoPlayer.class);
        idle(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        // The reset before means a muted toast here would be new, and none appears.
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.video_playback_muted))); // once
    }

    /** Fetches the bytes of the range from the address */
    private static byte[] fetch(Uri uri, String range) throws IOException {
        // The Range header asks for part of the file, and the server must answer 206 Partial
        // Content.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setRequestProperty("Range", range);
        assertEquals(206, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void anExternalPlayerGetsTheVideoFromTheWebServer() throws Exception {
        // The chosen player decides the package of the view intent, checked further down.
        setting("video_player", "VLC");
        // The media permissions are granted so the viewer can hand the file to the external
        // player.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FullscreenActivity.mediaPermissions());
        File video = new File(folder(wu.root(), "c.mp4"), "c.mp4");
        open(wu.ROOT, "c.mp4", true);
        shown("c.mp4", ExternalVideoPlayer.class);
        // Starting the video starts WebServerService, which will serve the file to the external
        // player.
        Intent server = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WebServerService.class.getName(), server.getComponent().getClassName());
        ShadowActivity shadow = shadowOf(activity);
        // The external player starts exactly 500 ms after the item is shown: nothing at 499 ms, an
        // intent at 500 ms.
        idle(499);
        assertNull(shadow.getNextStartedActivityForResult());
        idle(1);
        ShadowActivity.IntentForResult launch = shadow.getNextStartedActivityForResult();
        assertEquals(2, launch.requestCode);
        assertEquals(Intent.ACTION_VIEW, launch.intent.getAction());
        assertEquals("video/mp4", launch.intent.getType());
        assertEquals("org.videolan.vlc", launch.intent.getPackage());
        Uri address = launch.intent.getData();
        assertTrue(address.toString(), address.toString().startsWith("http://127.0.0.1:"));

        // Robolectric records startService without running the service, so it is built by hand
        // from the captured intent to serve requests.
        ServiceController<WebServerService> service = Robolectric.buildService(WebServerService.class, server).create().startCommand(0, 1);
        byte[] bytes = Files.readAllBytes(video.toPath());
        // The byte ranges are inclusive, so 1000-1999 is 1000 bytes, matching copyOfRange(1000,
        // 2000).
        assertArrayEquals(Arrays.copyOfRange(bytes, 1000, 2000), fetch(address, "bytes=1000-1999"));
        // An open-ended range runs to the end of the file: the last 1000 of its 100000 bytes.
        assertArrayEquals(Arrays.copyOfRange(bytes, 99000, 100000), fetch(address, "bytes=99000-"));

        controller.pause().stop(); // the player plays
        controller.restart();
        // The result intent carries the position as a long extra, 4321 ms, which the viewer keeps
        // for the next launch.
        shadow.receiveResult(launch.intent, Activity.RESULT_OK, new Intent("org.videolan.vlc.player.result").putExtra("extra_position", 4321L));
        controller.resume();
        // Coming back stops the web server service.
        assertEquals(WebServerService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The hand-built service is destroyed, since Robolectric does not act on the recorded
        // stop. This ends its server, so the connection below fails.
        service.destroy();
        // The slideshow moves on past the single video to a.jpg.
        shown("a.jpg", ImagePlayerView.class); // resumed
        try {
            new URL(address.toString()).openStream();
            throw new AssertionError("the server still runs");
        } catch (IOException stopped) {
            // expected
        }

        viewer.showAt(-1, true); // played again, from where the player left it
        shown("c.mp4", ExternalVideoPlayer.class);
        idle(500);
        launch = shadow.getNextStartedActivityForResult();
        // The relaunch passes back the 4321 ms the player reported.
        assertEquals(4321L, launch.intent.getLongExtra("position", -1));
        controller.pause().stop();
        controller.restart();
        // This result uses another action, with an int position of 2000 and end_by set to user.
        shadow.receiveResult(launch.intent, Activity.RESULT_OK, new Intent("com.mxtech.intent.result.VIEW").putExtra("position", 2000).putExtra("end_by", "user"));
        controller.resume();
        shown("c.mp4", ExternalVideoPlayer.class);
        idle(10000);
        assertEquals("c.mp4", viewer.getCurrentImage().title); // stopped by the user: the slideshow waits
        overlay().btnPlayPause.performClick();
        idle(500);
        // The user play restarts the external player at the 2000 ms it reported, passed on as a
        // long.
        assertEquals(2000L, shadow.getNextStartedActivityForResult().intent.getLongExtra("position", -1));
    }

    @Test
    public void backgroundMusicPlaysShuffledUnderTheSlideshowAndTheAudioButtonTurnsItOffAndOn() throws Exception {
        setting("shuffle_music", true);
        File dir = folder(temp.newFolder("media"), "c.mp3", "d.mp3", "e.mp3", "f.mp3");
        // A shuffle can come out sorted by chance (1 in 24), so up to three runs are tried. Three
        // sorted runs in a row have a chance of 1 in 13824.
        List<String> sorted = List.of("c.mp3", "d.mp3", "e.mp3", "f.mp3"), order = sorted;
        for (int i = 0; i < 3 && order.equals(sorted); i++) {
            // Each try ends the last activity and clears the recorded players, so the tracks
            // counted belong to this run.
            if (controller != null)
                controller.pause().stop().destroy();
            players.clear();
            open(Uri.fromFile(dir), null, true);
            shown("a.jpg", ImagePlayerView.class);
            order = new ArrayList<>();
            for (int k = 0; k < 4; k++, idle(10000)) { // each track ends, the next one follows
                // Runs the due tasks so the next track has been created and started before its
                // state is read.
                idle(0);
                ShadowMediaPlayer track = players.get(players.size() - 1);
                assertEquals(ShadowMediaPlayer.State.STARTED, track.getState());
                // The track's name is the last segment of the source URI it was given.
                order.add(track.getSourceUri().getLastPathSegment());
            }
        }
        // Four different names means each track played once, none repeated.
        assertEquals(4, new HashSet<>(order).size());
        assertNotEquals(sorted, order);

        ShadowMediaPlayer track = players.get(players.size() - 1);
        // The audio button is visible while music plays. It pauses the current track and then
        // starts it again.
        View audio = overlay().findViewById(R.id.btnAudio);
        assertEquals(View.VISIBLE, audio.getVisibility());
        audio.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, track.getState());
        audio.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, track.getState());
        controller.pause().stop(); // the viewer leaves the screen
        // Leaving the screen releases the track, which the shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.END, track.getState());
    }

    private static void hdmi(int plugged) {
        // Sends the system's HDMI audio plug broadcast with the plug state, 1 for plugged and 0
        // for unplugged, then runs what it posted.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, plugged));
        idle(0);
    }

    @Test
    public void anHdmiPlugPausesTheSlideshowAndUnpluggingResumesIt() throws Exception {
        // The leanback feature makes the device a TV for this launch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        open(Uri.fromFile(folder(temp.newFolder("media"))), null, true);
        shown("a.jpg", ImagePlayerView.class);
        hdmi(1);
        // Plugging in turns auto-advance off, so 10 s later the slideshow is still on a.jpg.
        assertFalse(viewer.autoAdvance);
        idle(10000);
        assertEquals("a.jpg", viewer.getCurrentImage().title);
        hdmi(0);
        // Unplugging turns auto-advance back on, and the slideshow moves to b.jpg.
        assertTrue(viewer.autoAdvance);
        shown("b.jpg", ImagePlayerView.class);

        overlay().btnPlayPause.performClick(); // paused by the user: it stays so
        hdmi(1);
        hdmi(0);
        // A pause by the user is kept: unplugging does not turn auto-advance back on.
        assertFalse(viewer.autoAdvance);
    }
}
