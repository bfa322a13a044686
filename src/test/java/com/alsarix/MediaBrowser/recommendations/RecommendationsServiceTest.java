/*
 * Tests that viewing a folder's image on a television-mode device makes the app start
 * RecommendationsService, which adds one recommended channel to the TV provider and one preview
 * program per update, each with a title, a poster and an intent that reopens the viewer. Before
 * each test, tv() sets the UI mode to television, registers TvProvider under the TV contract
 * authority and writes one blue JPEG into a temporary Pictures folder. The helpers chain together:
 * show builds the viewer from an intent, update takes the service start that the app queued and
 * runs it until it stops itself, hourly fires the scheduled alarm and then calls update, and rows
 * reads a provider table. HomeScreen replaces TvContract.requestChannelBrowsable, so every request
 * is recorded in a list shared across the class.
 */
package com.alsarix.MediaBrowser.recommendations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.UiModeManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.tv.TvContract;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.alsarix.MediaBrowser.Background;
import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.MediaViewerActivity;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.ThumbnailViewerActivityWithCoachMarkDlg;
import com.alsarix.MediaBrowser.core.activity.BrowserBaseActivity;
import com.alsarix.MediaBrowser.leanback.LeanbackActivity;
import com.alsarix.MediaBrowser.views.MediaViewer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.parceler.MediaItem;
import org.parceler.MediaFolder;
import org.parceler.wq;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import tvhost.TvProvider;

/** Recommendations on a TV, with the stand-in TV provider and a home screen whose user agrees */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "television", shadows = RecommendationsServiceTest.HomeScreen.class)
public class RecommendationsServiceTest {
    /**
     * TemporaryFolder makes a fresh directory for each test and deletes it afterwards, so the
     * Pictures folder and its image are new in every test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Robolectric's application for the running test; it supplies the system services, the content
     * resolver and the queue of started services that update reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned in tv() before each test; it holds the single file a.jpg.
     */
    private File pictures;

    /** The TV home screen: asked to show a channel, the user agrees */
    @Implements(TvContract.class)
    public static class HomeScreen {
        /**
         * The list is static, so it outlives test instances; tv() clears it before each test, so
         * size and content checks only see the current test's requests, in call order.
         */
        static final List<Long> asked = new ArrayList<>();

        @Implementation
        protected static void requestChannelBrowsable(Context context, long channelId) {
            asked.add(channelId);
            ContentValues browsable = new ContentValues();
            browsable.put("browsable", 1);
            // Writing browsable = 1 through the content resolver reaches TvProvider, so a later
            // read of the Channels table shows the channel as browsable, which the first test
            // asserts.
            context.getContentResolver().update(TvContract.buildChannelUri(channelId), browsable, null, null);
        }
    }

    @Before
    public void tv() throws Exception {
        // Sets the mode that UiModeManager reports to television, alongside the television
        // resource qualifier in @Config.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // Registers TvProvider at TvContract.AUTHORITY, so Channels and PreviewPrograms URIs, and
        // the updates made by HomeScreen, resolve to it.
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        HomeScreen.asked.clear();
        pictures = temp.newFolder("Pictures");
        // A 64 by 48 bitmap filled with opaque blue and saved as a JPEG at quality 90 gives the
        // folder exactly one decodable image.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF0000FF);
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "a.jpg"))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Opens the viewer with an intent that asks for the next recommendation */
    private MediaViewerActivity show(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the viewer's startup work
        // is done before the activity is returned.
        return Robolectric.buildActivity(MediaViewerActivity.class, intent).setup().get();
    }

    private Intent viewerOnPictures() {
        // The viewer is given the folder's own file Uri with the title "Pictures"; the program's
        // title and its intent extra are later checked against these values.
        return MediaViewerActivity.createIntent(app, new MediaItem(null, Uri.fromFile(pictures), "Pictures", 0, 0), null, false, true);
    }

    /** Runs the service that the app started, until it is done */
    private void update() {
        // getNextStartedService removes the oldest queued start, so each call to update uses up
        // one start. If nothing was started, it returns null and the next line throws.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RecommendationsService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) delivers the queued intent with flags 0 and start id 1.
        RecommendationsService service = Robolectric.buildService(RecommendationsService.class, started).create().startCommand(0, 1).get();
        // The lambda gives null until the service has stopped itself, so the wait lasts until the
        // service's work ends.
        Background.waitFor(() -> shadowOf(service).isStoppedBySelf() ? true : null);
    }

    private ShadowAlarmManager alarms() {
        // Robolectric's shadow of AlarmManager exposes the alarms that the app scheduled.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Opens the folder and its image in the browser, then the viewer that the browser starts */
    private void open(Class<? extends BrowserBaseActivity> type) throws Exception {
        BrowserBaseActivity browser = Robolectric.buildActivity(type).setup().get();
        // The folder is opened first, so the image opened next belongs to a folder that the
        // browser has already opened.
        browser.openItem(new MediaFolder(wq.sourceFor(Uri.fromFile(pictures)), Uri.fromFile(pictures), "Pictures", 0), false);
        browser.openItem(new MediaItem(null, Uri.fromFile(new File(pictures, "a.jpg")), "a.jpg", 0, 0), false);
        // Opening the image starts the viewer for result; the viewer is built from that intent,
        // because Robolectric does not launch it on its own.
        show(shadowOf(browser).getNextStartedActivityForResult().intent);
        // The hourly update is what publishes a folder opened through a browser, so it runs at the
        // end of each open.
        hourly();
    }

    /** The hourly update, started as the alarm starts it */
    private void hourly() throws Exception {
        // peekNextScheduledAlarm does not remove the alarm, so repeated calls fire the same alarm;
        // sending its PendingIntent queues the service start that update then takes.
        alarms().peekNextScheduledAlarm().operation.send();
        update();
    }

    private List<ContentValues> rows(Uri table) {
        List<ContentValues> rows = new ArrayList<>();
        // Try-with-resources closes the cursor; a null cursor would throw here instead of giving
        // an empty list.
        try (Cursor cursor = app.getContentResolver().query(table, null, null, null, null)) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                // Copies every column of the current row, so tests can read any field by its
                // column name.
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    public void showingAnImageAddsTheFolderToItsChannelWithPosterAndIntent() throws Exception {
        show(viewerOnPictures());
        update();
        List<ContentValues> channels = rows(TvContract.Channels.CONTENT_URI);
        assertEquals(1, channels.size());
        long channel = channels.get(0).getAsLong("_id");
        assertEquals(app.getString(R.string.leanback_channel_recommended), channels.get(0).getAsString("display_name"));
        // Exactly one browsable request was made, and it was for the channel that was created.
        assertEquals(List.of(channel), HomeScreen.asked);
        assertEquals(1, (int) channels.get(0).getAsInteger("browsable"));

        // After a single update there is exactly one program, at index 0.
        ContentValues program = rows(TvContract.PreviewPrograms.CONTENT_URI).get(0);
        assertEquals(channel, (long) program.getAsLong("channel_id"));
        assertEquals("Pictures", program.getAsString("title"));
        // The poster Uri is opened through the content resolver and must decode to a bitmap, not
        // merely exist.
        try (InputStream poster = app.getContentResolver().openInputStream(Uri.parse(program.getAsString("poster_art_uri")))) {
            assertNotNull(BitmapFactory.decodeStream(poster));
        }
        // intent_uri is stored in the intent: scheme form, so it is parsed with URI_INTENT_SCHEME.
        Intent intent = Intent.parseUri(program.getAsString("intent_uri"), Intent.URI_INTENT_SCHEME);
        assertEquals(MediaViewerActivity.class.getName(), intent.getComponent().getClassName());
        // The MediaItems extra carries the folder's Uri as a string, the same Uri that
        // viewerOnPictures passed in.
        assertEquals(Uri.fromFile(pictures).toString(), intent.getStringExtra("MediaItems"));

        // the channel is made once
        show(viewerOnPictures());
        update();
        assertEquals(1, rows(TvContract.Channels.CONTENT_URI).size());
        assertEquals(1, HomeScreen.asked.size());
        // Viewing the same folder again reuses the channel and its single browsable request, but
        // adds a second program: programs for the same folder are not merged.
        assertEquals(2, rows(TvContract.PreviewPrograms.CONTENT_URI).size());
    }

    @Test
    public void theHourlyUpdatePublishesAFolderOpenedInEitherBrowserOnce() throws Exception {
        // Opening through the leanback browser publishes a program titled after the folder.
        open(LeanbackActivity.class);
        assertEquals("Pictures", rows(TvContract.PreviewPrograms.CONTENT_URI).get(0).getAsString("title"));
        // A second alarm with nothing newly opened adds nothing, so the count stays at 1.
        hourly();
        assertEquals(1, rows(TvContract.PreviewPrograms.CONTENT_URI).size());
        open(ThumbnailViewerActivityWithCoachMarkDlg.class);
        // Opening the same folder from the other browser adds a second program, at index 1.
        assertEquals("Pictures", rows(TvContract.PreviewPrograms.CONTENT_URI).get(1).getAsString("title"));
    }

    @Test
    public void atMostEightProgramsStayAndTheOldestIsDeleted() {
        show(viewerOnPictures());
        update();
        // The id of the first program is kept so that its removal can be checked later.
        long oldest = rows(TvContract.PreviewPrograms.CONTENT_URI).get(0).getAsLong("_id");
        // Eight more views make nine programs in all; with a cap of eight, the first one must go.
        for (int i = 0; i < 8; i++) {
            show(viewerOnPictures());
            update();
        }
        List<ContentValues> programs = rows(TvContract.PreviewPrograms.CONTENT_URI);
        assertEquals(8, programs.size());
        for (ContentValues program : programs)
            assertTrue(program.getAsLong("_id") != oldest);
        // The app's recentPrograms list and the "recent_programs" preference both hold 8 entries.
        // Note that "".split("\n") has length 1, so an empty preference would give 1, not 0.
        assertEquals(8, MediaBrowserApp.appState.recentPrograms.size());
        assertEquals(8, PreferenceManager.getDefaultSharedPreferences(app).getString("recent_programs", "").split("\n").length);
    }

    @Test
    public void theProgramsIntentOpensTheViewerOnTheFolder() throws Exception {
        show(viewerOnPictures());
        update();
        ContentValues program = rows(TvContract.PreviewPrograms.CONTENT_URI).get(0);
        Intent intent = Intent.parseUri(program.getAsString("intent_uri"), Intent.URI_INTENT_SCHEME);
        // The program's intent, parsed as the launcher would parse it, starts the viewer directly.
        MediaViewer viewer = show(intent).findViewById(R.id.imageViewer);
        MediaItem shown = Background.waitFor(viewer::getCurrentImage);
        // a.jpg is the folder's only image, so the viewer opened on the folder must show it.
        assertEquals(Uri.fromFile(new File(pictures, "a.jpg")), shown.uri);
    }

    @Test
    public void withRecommendationsOffNothingIsPublished() {
        // With default preferences, loading them schedules the hourly alarm.
        MediaBrowserApp.loadPreferences(app);
        assertNotNull(alarms().peekNextScheduledAlarm());
        // commit() writes synchronously, so the next loadPreferences sees recommendations turned
        // off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("recommendations", false).commit();
        MediaBrowserApp.loadPreferences(app);
        assertNull(alarms().peekNextScheduledAlarm());
        show(viewerOnPictures());
        // With recommendations off, viewing starts no service and no program is written.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(rows(TvContract.PreviewPrograms.CONTENT_URI).isEmpty());
    }
}
