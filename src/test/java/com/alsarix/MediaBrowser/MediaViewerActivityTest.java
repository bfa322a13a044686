/*
 * Exercises MediaViewerActivity under Robolectric on a temporary folder of five small images built
 * in code, among them an animated GIF encoded byte by byte. Each test sets preferences first
 * through setting(), then opens the viewer with open(). open() replaces the controller, activity
 * and viewer fields, so shown(), overlay(), key() and drawn() always act on the latest viewer.
 * idle() moves the main looper's clock forward, so the tests reach timed behaviour without real
 * waiting: the overlay hiding, slideshow steps and Ken Burns motion. The tests cover navigation,
 * slideshow timing, shuffling, EXIF fields in the overlay, drawing effects, settings changes,
 * failure paths and picture-in-picture.
 */
package com.alsarix.MediaBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alsarix.MediaBrowser.views.ImagePlayerView;
import com.alsarix.MediaBrowser.views.MediaViewer;
import com.alsarix.MediaBrowser.views.MediaViewerOverlay;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.parceler.MediaItem;
import org.parceler.AnimatedImagePlayer;
import org.parceler.ImagePlayer;
import org.parceler.KenBurnsPlayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics make Canvas drawing and pixel reads real, and drawn() and the pixel checks in
 * the effects test depend on that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaViewerActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set by each open(); a test that opens more than once drives only the latest activity through
     * it.
     */
    private ActivityController<MediaViewerActivity> controller;
    private MediaViewerActivity activity;
    private MediaViewer viewer;

    /** A folder of five images: a.jpg and b.jpg with EXIF, c.gif animated, d.png, e.jpg */
    private File folder() throws IOException {
        File dir = temp.newFolder("pics");
        jpeg(new File(dir, "a.jpg"), Color.RED, "Canon", "EOS 5D", "200");
        jpeg(new File(dir, "b.jpg"), Color.GREEN, "Nikon", "D750", "800");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "c.gif"))) {
            out.write(gif(Color.RED, Color.BLUE));
        }
        write(new File(dir, "d.png"), Color.BLUE, Bitmap.CompressFormat.PNG);
        write(new File(dir, "e.jpg"), Color.YELLOW, Bitmap.CompressFormat.JPEG);
        return dir;
    }

    private static void write(File file, int color, Bitmap.CompressFormat format) throws IOException {
        // The image is 60x80, with the left half in the colour and the right half black. A pixel a
        // quarter of the way across therefore reads the colour, which lets the effects test see a
        // filter change it.
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(30, 0, 60, 80);
        canvas.drawColor(Color.BLACK); // the right half
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 95, out);
        }
    }

    /**
     * EXIF goes in after the pixels are compressed. The overlay test looks for make and model
     * together, f/2.8 and ISO 200 from these tags.
     */
    static void jpeg(File file, int color, String make, String model, String iso) throws IOException {
        write(file, color, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, make);
        exif.setAttribute(ExifInterface.TAG_MODEL, model);
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, iso);
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.004");
        exif.setAttribute(ExifInterface.TAG_F_NUMBER, "2.8");
        exif.saveAttributes();
    }

    /** A 6x8 GIF of two frames, 100 ms each, in the two colours; LZW codes stay 3 bits wide */
    private static byte[] gif(int... colors) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("GIF89a".getBytes());
        out.writeBytes(new byte[]{6, 0, 8, 0, (byte) 0x81, 0, 0});
        // A four-entry palette: the given colours first and black in any unused slot, so pixels of
        // index n show colors[n].
        for (int i = 0; i < 4; i++) {
            int c = i < colors.length ? colors[i] : 0;
            out.writeBytes(new byte[]{(byte) Color.red(c), (byte) Color.green(c), (byte) Color.blue(c)});
        }
        out.writeBytes(new byte[]{0x21, (byte) 0xFF, 11});
        out.writeBytes("NETSCAPE2.0".getBytes());
        out.writeBytes(new byte[]{3, 1, 0, 0, 0});
        // Every frame uses the same fixed control and descriptor bytes; only its pixel codes
        // differ.
        for (int frame = 0; frame < colors.length; frame++) {
            out.writeBytes(new byte[]{0x21, (byte) 0xF9, 4, 0, 10, 0, 0, 0, 0x2C, 0, 0, 0, 0, 6, 0, 8, 0, 0, 2});
            List<Integer> codes = new ArrayList<>();
            // All 48 pixels (6x8) of a frame take a colour index equal to the frame number. Code 4
            // goes before every second pixel and restarts the code table, so no code ever needs
            // more than 3 bits.
            for (int p = 0; p < 48; p++) {
                if (p % 2 == 0) codes.add(4);
                codes.add(frame);
            }
            codes.add(5);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // bits holds the pending bits and count says how many; codes are packed from the low
            // end, as GIF's LZW stream expects.
            int bits = 0, count = 0;
            for (int code : codes) {
                bits |= code << count;
                // A byte is written as soon as 8 bits are pending, then shifted out. 48 pixels
                // give 24 + 48 + 1 = 73 codes, or 219 bits: 27 bytes here plus one partial byte
                // below, 28 in all.
                for (count += 3; count >= 8; count -= 8, bits >>= 8) data.write(bits & 0xFF);
            }
            if (count > 0) data.write(bits & 0xFF);
            // The size byte before the data limits a sub-block to 255 bytes, and the 28 bytes fit
            // in one.
            out.write(data.size());
            out.writeBytes(data.toByteArray());
            // A zero-length sub-block ends the frame's data.
            out.write(0);
        }
        out.write(0x3B);
        return out.toByteArray();
    }

    private static void setting(String key, String value) {
        // commit() writes at once, so the value is in place before the next viewer is opened.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    private static void setting(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    /** Starts the viewer the way the browser does (MediaViewerActivity.start) or with createIntent */
    private void open(File dir, String selected, boolean run) {
        // The folder itself is the item handed to the viewer, as a file Uri with the folder's name
        // as its title.
        MediaItem item = new MediaItem(null, Uri.fromFile(dir), dir.getName(), 0, 0);
        Intent intent;
        // Only a run with no selected image goes through MediaViewerActivity.start. Every other
        // case builds the intent with createIntent, passing the chosen file's Uri or null.
        if (selected == null && run) {
            // A plain Activity acts as the caller, so the intent that start() launches for a
            // result can be read off its shadow.
            Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
            MediaViewerActivity.start(browser, item);
            intent = shadowOf(browser).getNextStartedActivityForResult().intent;
        } else {
            Uri image = selected == null ? null : Uri.fromFile(new File(dir, selected));
            intent = MediaViewerActivity.createIntent(RuntimeEnvironment.getApplication(), item, image, run, false);
        }
        open(intent);
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(MediaViewerActivity.class, intent).setup();
        activity = controller.get();
        viewer = activity.findViewById(R.id.imageViewer);
    }

    /** Waits until the viewer shows an image; @return its file name */
    private String shown() {
        // The image counts as shown only when the current image is set, the progress bar is gone
        // and an ImagePlayerView player exists. The title alone could be set before the image
        // loads.
        View progress = activity.findViewById(R.id.idProgressBar);
        return Background.waitFor(() -> viewer.getCurrentImage() != null && progress.getVisibility() == View.GONE
                && viewer.getPlayer(ImagePlayerView.class) != null ? viewer.getCurrentImage().title : null);
    }

    private MediaViewerOverlay overlay() {
        return activity.findViewById(R.id.mediaController);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock and runs whatever falls due, which is how timed hides
        // and slideshow steps happen in a test.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private boolean key(int code) {
        // Calls onKeyDown directly; the result says whether the activity handled the key.
        return activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private Bitmap drawn() {
        // Lets pending layout and drawing run before the current player is drawn into a bitmap of
        // its size.
        idle(50);
        View player = (View) viewer.getCurrentPlayer();
        Bitmap bitmap = Bitmap.createBitmap(player.getWidth(), player.getHeight(), Bitmap.Config.ARGB_8888);
        player.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void stepsThroughTheFolderAndReturnsTheShownImage() throws Exception {
        open(folder(), "b.jpg", false);
        assertEquals("b.jpg", shown());
        idle(5000); // the controls hide, the keys go to the slideshow
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("c.gif", viewer.getCurrentImage().title);
        // L1 steps back one image, as DPAD_LEFT does.
        assertTrue(key(KeyEvent.KEYCODE_BUTTON_L1));
        assertEquals("b.jpg", viewer.getCurrentImage().title);
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("e.jpg", viewer.getCurrentImage().title); // round the start
        assertTrue(key(KeyEvent.KEYCODE_BUTTON_R1));
        // R1 steps forward, from e.jpg round to a.jpg.
        assertEquals("a.jpg", shown());
        overlay().findViewById(R.id.btnNavFwd).performClick();
        assertEquals("b.jpg", shown());
        long t = SystemClock.uptimeMillis();
        // A drag from x 300 to x 10 at one height within 40 ms: a leftward swipe of 290 px.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 10, 200, 0));
        assertEquals("c.gif", viewer.getCurrentImage().title); // swiped left
        overlay().findViewById(R.id.btnNavBack).performClick();
        assertEquals("b.jpg", shown());
        // finish() sets the result; SelectedImage carries the last shown image as a file Uri
        // string.
        activity.finish();
        assertEquals(Uri.fromFile(new File(temp.getRoot(), "pics/b.jpg")).toString(),
                shadowOf(activity).getResultIntent().getStringExtra("SelectedImage"));
    }

    @Test
    public void theSlideshowAdvancesAfterTheDelayAndPauses() throws Exception {
        // 2000 ms between images, which the start toast reports as 2 s.
        setting("animation_speed", "2000");
        open(folder(), null, true);
        assertEquals("a.jpg", shown());
        assertEquals(activity.getString(R.string.imv_StartAnimation, "2 s"), ShadowToast.getTextOfLatestToast());
        idle(2000);
        assertEquals("b.jpg", shown());
        // Once paused, the image is still the same after five seconds.
        overlay().findViewById(R.id.btnPlayPause).performClick();
        assertEquals(activity.getString(R.string.imv_StopAnimation), ShadowToast.getTextOfLatestToast());
        idle(5000);
        assertEquals("b.jpg", viewer.getCurrentImage().title);
        // The play/pause key turns auto-advance back on, and shown() waits for the step that
        // follows.
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(viewer.autoAdvance);
        assertEquals("c.gif", shown());
    }

    @Test
    public void everyAnimationStyleStepsTheSlideshow() throws Exception {
        open(folder(), "d.png", false);
        shown();
        // Each style in the settings' list is tried in turn. The style name is the failure message
        // if stepping on by one leaves the title unchanged.
        for (String style : activity.getResources().getStringArray(R.array.animation_style_values)) {
            viewer.setAnimationStyle(MediaViewer.AnimationStyle.fromName(style));
            String before = viewer.getCurrentImage().title;
            viewer.showAt(1, true);
            assertNotEquals(style, before, shown());
        }
    }

    @Test
    public void randomizedSlideshowsShuffleTheImages() throws Exception {
        setting("randomize_images", true);
        File dir = folder();
        String order = "a.jpg b.jpg c.gif d.png e.jpg";
        // A shuffle of five comes out in name order one time in 120. Up to three tries are made,
        // so the test fails by chance only one time in 1,728,000.
        for (int i = 0; i < 3 && order.equals("a.jpg b.jpg c.gif d.png e.jpg"); i++) {
            open(dir, null, true);
            shown();
            // With no animation_speed set, the toast for a random start reports a 4 s delay.
            assertEquals(activity.getString(R.string.imv_StartRandomAnimation, "4 s"), ShadowToast.getTextOfLatestToast());
            StringBuilder names = new StringBuilder();
            for (int k = 0; k < 5; k++)
                names.append(k == 0 ? "" : " ").append(viewer.getMediaItemIterator().peek(k).title);
            order = names.toString();
        }
        assertNotEquals("a.jpg b.jpg c.gif d.png e.jpg", order);
    }

    @Test
    public void theOverlayShowsTheChosenExifFields() throws Exception {
        // Fields 1 to 3 are set to camera, exposure and ISO, which the checks below read from
        // a.jpg's EXIF.
        setting("metatdata_field1", "camera");
        setting("metatdata_field2", "exposure");
        setting("metatdata_field3", "iso");
        open(folder(), "a.jpg", false);
        shown();
        MediaViewerOverlay overlay = overlay();
        assertTrue(overlay.isControlsShown());
        TextView camera = overlay.findViewById(R.id.idField1);
        assertTrue(camera.getText().toString(), camera.getText().toString().endsWith("Canon EOS 5D"));
        // Exactly one ImageSpan lies in the first two characters: an icon comes before the camera
        // text.
        assertEquals(1, ((android.text.Spanned) camera.getText()).getSpans(0, 2, android.text.style.ImageSpan.class).length);
        assertTrue(((TextView) overlay.findViewById(R.id.idField2)).getText().toString().contains("f/2.8"));
        assertTrue(((TextView) overlay.findViewById(R.id.idField3)).getText().toString().contains("200"));
        // Five seconds without input hides the whole overlay.
        idle(5000);
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(overlay.isControlsShown());
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 100, 100, 0));
        idle(400); // a single tap
        assertEquals(3, overlay.state); // metadata alone
        // From the metadata-only state, DPAD_DOWN hides the overlay.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void gifsAnimateAndFramesEffectsAndKenBurnsChangeTheDrawing() throws Exception {
        open(folder(), "c.gif", false);
        shown();
        // The GIF from gif() has two frames, so its player animates.
        assertTrue(viewer.getPlayer(AnimatedImagePlayer.class).isAnimating());

        viewer.setAnimationStyle(MediaViewer.AnimationStyle.SLIDE);
        viewer.setBorderStyle("WHITE");
        viewer.setEffectStyle("GRAYSCALE");
        viewer.showAt(-1, false);
        viewer.showAt(-1, false); // a.jpg, red
        shown();
        assertNotNull(viewer.getPlayer(ImagePlayer.class));
        Bitmap bitmap = drawn();
        // A quarter of the way across falls on a.jpg's red left half. Grayscale keeps red and
        // green within 8 of each other and the level between 40 and 200, so the pixel is neither
        // full red nor black.
        int centre = bitmap.getPixel(bitmap.getWidth() / 4, bitmap.getHeight() / 2);
        assertEquals(Color.red(centre), Color.green(centre), 8);
        assertTrue(Color.red(centre) > 40 && Color.red(centre) < 200);
        assertEquals(Color.WHITE, bitmap.getPixel(3, bitmap.getHeight() / 2)); // the frame

        viewer.setAnimationStyle(MediaViewer.AnimationStyle.KENBURNS);
        // With auto-advance off, the viewer cannot move to another image during the 3000 ms wait,
        // so any change in the drawing comes from the Ken Burns motion.
        viewer.setAutoAdvanceMode(false);
        viewer.showAt(1, true);
        shown();
        assertNotNull(viewer.getPlayer(KenBurnsPlayer.class));
        Bitmap start = drawn();
        idle(3000);
        assertTrue(!start.sameAs(drawn()));
    }

    @Test
    public void settingsApplyOnReturnAndPurchaseStaysUnpaid() throws Exception {
        open(folder(), "a.jpg", true);
        shown();
        // The trial banner shows at the start and is still there after a purchase that does not
        // complete.
        View trial = activity.findViewById(R.id.idTrialModeView);
        assertEquals(View.VISIBLE, trial.getVisibility());
        overlay().findViewById(R.id.btnOptions).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The options button opens settings for a result, with the action "player".
        assertEquals("player", settings.getAction());
        // Settings change while the viewer is away, as the settings screen would change them.
        setting("animation_speed", "7000");
        setting("animation_style", "FADE");
        setting("picture_frame_style2", "SHADOW");
        setting("metatdata_field1", "iso");
        // Pause, stop, restart, the result, then resume is the order an activity goes through when
        // a started activity returns, so the viewer must apply the changes on its return.
        controller.pause().stop();
        controller.restart();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        controller.resume();
        assertNotNull(shown());
        // The new delay, style, border and metadata field must all be in effect.
        assertEquals(7000, viewer.getAnimationDelay());
        assertEquals(MediaViewer.AnimationStyle.FADE, viewer.getAnimationStyle());
        assertEquals("SHADOW", viewer.getBorderStyle().name());
        assertTrue(((TextView) overlay().findViewById(R.id.idField1)).getText().toString().endsWith("200"));

        overlay().findViewById(R.id.btnPurchase).performClick();
        assertEquals(activity.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, trial.getVisibility());
    }

    @Test
    public void anEmptyFolderOrABadIntentClosesTheViewer() throws Exception {
        // A folder with no files finishes the viewer with the no-images toast.
        open(temp.newFolder("empty"), null, false);
        Background.waitFor(() -> activity.isFinishing() ? true : null);
        assertEquals(activity.getString(R.string.error_no_images), ShadowToast.getTextOfLatestToast());

        // videos that load but that the player cannot open: one round, then the viewer closes
        File videos = temp.newFolder("videos");
        for (String name : new String[]{"a.mp4", "b.mp4"}) {
            new File(videos, name).createNewFile();
            // The shadow retriever gets a 40x30 frame for each empty file, so the items load as
            // videos although their files hold nothing to play.
            ShadowMediaMetadataRetriever.addFrame(videos + "/" + name, 1, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        }
        open(videos, null, false);
        // Each poll advances the looper by a second, letting the viewer try the videos until it
        // finishes.
        Background.waitFor(() -> {
            idle(1000);
            return activity.isFinishing() ? true : null;
        });

        // An intent with no extras, and one whose MediaItems extra is a string with an unknown
        // scheme, each finish the activity during setup.
        open(new Intent(RuntimeEnvironment.getApplication(), MediaViewerActivity.class));
        assertTrue(activity.isFinishing());
        open(new Intent(RuntimeEnvironment.getApplication(), MediaViewerActivity.class).putExtra("MediaItems", "nowhere://x"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheAppEntersPictureInPictureWithoutControls() throws Exception {
        open(folder(), null, true);
        shown();
        // onUserLeaveHint enters picture-in-picture. The mode callback is then called by hand with
        // true and then false to check the layout both ways.
        activity.onUserLeaveHint();
        assertTrue(activity.isInPictureInPictureMode());
        activity.onPictureInPictureModeChanged(true);
        assertEquals(View.GONE, overlay().getVisibility());
        // In picture-in-picture the trial banner is INVISIBLE, and it goes back to VISIBLE when
        // the mode ends.
        assertEquals(View.INVISIBLE, viewer.trialModeView.getVisibility());
        activity.onPictureInPictureModeChanged(false);
        assertEquals(View.VISIBLE, viewer.trialModeView.getVisibility());
    }
}
