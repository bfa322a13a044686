/*
 * End-to-end tests of the random slideshow. launch starts RandomMediaViewerActivity from a plain
 * activity through its static launch and builds it from the intent that call fired; the tests then
 * advance Robolectric's main looper clock with idle. shownAfter polls through Background.waitFor
 * until the viewer shows a different title, its progress bar is gone and an image player is
 * active, and returns that title, so each call marks one slide change. The tests cover the order
 * of slides over a nested folder tree, a pause freezing the show, an empty tree closing with an
 * error, and a touch, the D-pad center or a user-ended external video closing the show.
 */
package com.alsarix.MediaBrowser;

import static com.alsarix.MediaBrowser.MediaViewerActivityTest.jpeg;
import static com.alsarix.MediaBrowser.ThumbnailViewerActivityTest.texts;
import static com.alsarix.MediaBrowser.ThumbnailViewerActivityTest.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.alsarix.MediaBrowser.core.activity.FullscreenActivity;
import com.alsarix.MediaBrowser.views.ImagePlayerView;
import com.alsarix.MediaBrowser.views.MediaViewer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.parceler.MediaFolder;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The random slideshow, started from the browser on a folder */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RandomSlideshowTest {
    /**
     * A fresh folder for each test holds the image tree.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Starts the slideshow on the folder as the browser does */
    private static ActivityController<RandomMediaViewerActivity> launch(File dir) {
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        // The folder's Uri is a file Uri of the directory and its title the directory's name.
        RandomMediaViewerActivity.launch(browser, new MediaFolder(null, Uri.fromFile(dir), dir.getName(), 0));
        // The viewer is built from the intent that launch fired from the browser, which
        // getNextStartedActivity returns.
        return Robolectric.buildActivity(RandomMediaViewerActivity.class, shadowOf(browser).getNextStartedActivity()).setup();
    }

    /** Waits until the viewer shows an image other than the one given; @return its name */
    static String shownAfter(MediaViewer viewer, String before) {
        // waitFor repeats the lambda until it returns non-null. With before null, equals is false
        // for any title, so the first image that is fully shown is accepted.
        return Background.waitFor(() -> viewer.getCurrentImage() != null && !viewer.getCurrentImage().title.equals(before)
                && viewer.findViewById(R.id.idProgressBar).getVisibility() == View.GONE
                && viewer.getPlayer(ImagePlayerView.class) != null ? viewer.getCurrentImage().title : null);
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs everything due by then, so slideshow
        // timers fire without real waiting.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void showsTheWholeTreeAtRandomWithMetadataGoesOnAfterAPauseAndCloses() throws Exception {
        // A 2000 ms interval, and camera as the first metadata field so the overlay shows make and
        // model.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("animation_speed", "2000").putString("metatdata_field1", "camera").commit();
        File trips = temp.newFolder("Trips");
        File sea = temp.newFolder("Trips", "Sea");
        // Two images lie in Sea and one in Hills, both below Trips, so finding all three shows the
        // show descends into subfolders; each has its own color, make and model.
        jpeg(new File(sea, "a.jpg"), Color.RED, "Canon", "EOS", "200");
        jpeg(new File(sea, "b.jpg"), Color.GREEN, "Nikon", "D750", "200");
        jpeg(new File(temp.newFolder("Trips", "Hills"), "c.jpg"), Color.BLUE, "Sony", "A7", "200");
        ActivityController<RandomMediaViewerActivity> controller = launch(trips);
        RandomMediaViewerActivity activity = controller.get();
        assertEquals(activity.getString(R.string.start_random_slideshow), ShadowToast.getTextOfLatestToast());
        // The show keeps the screen on while it runs.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        MediaViewer viewer = activity.findViewById(R.id.imageViewer);
        String first = shownAfter(viewer, null);
        // The order is random, so the expected overlay text follows from the first title: a.jpg
        // was written with Canon and EOS, so its overlay must contain Canon EOS.
        String camera = first.equals("a.jpg") ? "Canon EOS" : first.equals("b.jpg") ? "Nikon D750" : "Sony A7";
        Background.waitFor(() -> texts(activity.findViewById(R.id.metaDataViewer)).toString().contains(camera) ? true : null);
        // One full interval passes, after which the next slide is due.
        idle(2000);
        String second = shownAfter(viewer, first);

        // While paused, 5000 ms of looper time, more than two intervals, pass with no slide
        // change.
        controller.pause();
        idle(5000);
        assertEquals(second, viewer.getCurrentImage().title);
        controller.resume();
        String third = shownAfter(viewer, second);
        // Three slides in a row are all different and cover the tree, so each image is shown once
        // per round before any repeats.
        assertEquals(Set.of("a.jpg", "b.jpg", "c.jpg"), new HashSet<>(List.of(first, second, third)));
        idle(2000);
        // The fourth slide equals the first, so the second round starts again where the first
        // round started.
        assertEquals(first, shownAfter(viewer, third)); // round again

        long t = SystemClock.uptimeMillis();
        // A lone ACTION_DOWN is enough to finish the activity; no ACTION_UP is sent.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertTrue(activity.isFinishing());
        RandomMediaViewerActivity again = launch(trips).get();
        assertFalse(again.isFinishing());
        // onKeyUp returns true to show the key was handled.
        assertTrue(again.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertTrue(again.isFinishing());
    }

    @Test
    public void aFolderWithoutImagesShowsTheErrorAndCloses() throws Exception {
        File empty = temp.newFolder("Empty");
        // Sub is empty as well, so the walk finds no images anywhere in the tree.
        temp.newFolder("Empty", "Sub");
        RandomMediaViewerActivity activity = launch(empty).get();
        // viewWithText returns the matching view or null, which suits waitFor's polling.
        Background.waitFor(() -> viewWithText(activity.getWindow().getDecorView(), activity.getString(R.string.error_no_images)));
        // The error stays on screen for a while: the activity is still open at first and finishes
        // once 5000 ms of looper time have run.
        assertFalse(activity.isFinishing());
        idle(5000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aVideoThatTheUserEndsInTheExternalPlayerEndsTheSlideshow() throws Exception {
        // A preference naming an external video player, so the clip is handed to another app
        // through startActivityForResult.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("video_player", "VLC").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FullscreenActivity.mediaPermissions());
        File dir = temp.newFolder("Videos");
        File video = new File(dir, "c.mp4");
        // The clip is 1000 zero bytes; the shadow retriever is told of one frame for its path, so
        // a frame grabbed from it is a 40 by 30 bitmap.
        Files.write(video.toPath(), new byte[1000]);
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        ActivityController<RandomMediaViewerActivity> controller = launch(dir);
        ShadowActivity shadow = shadowOf(controller.get());
        // Each poll advances the looper 100 ms and takes the next intent started for a result,
        // skipping any other request code, until one with request code 2 appears.
        ShadowActivity.IntentForResult player = Background.waitFor(() -> {
            idle(100);
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            return next != null && next.requestCode == 2 ? next : null;
        });
        // The activity goes through pause, stop and restart, as while another app covers it,
        // before the result arrives.
        controller.pause().stop().restart();
        // The result carries end_by set to user, the case in which the show must end rather than
        // go on.
        shadow.receiveResult(player.intent, Activity.RESULT_OK, new Intent().putExtra("end_by", "user"));
        controller.resume();
        // Resuming after that result finishes the activity.
        assertTrue(controller.get().isFinishing());
    }
}
