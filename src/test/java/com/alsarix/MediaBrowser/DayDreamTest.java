/*
 * Tests the screensaver's settings picker and the dream itself. trips builds a Trips folder
 * holding two real PNG files in subfolders and returns a bookmark of it that is not yet added
 * anywhere, and daydreamFolder reads the Uris in the shared wq daydream folder. The first test
 * opens the settings activity named in the dream's metadata, picks Trips/Sea and checks the pick
 * after the Application's onCreate runs again. The second test attaches the dream through a proxy
 * dream manager that captures the DreamActivity intent, then checks that both pictures are shown
 * and that playback ends when dreaming stops.
 */
package com.alsarix.MediaBrowser;

import static com.alsarix.MediaBrowser.RandomSlideshowTest.idle;
import static com.alsarix.MediaBrowser.RandomSlideshowTest.shownAfter;
import static com.alsarix.MediaBrowser.ThumbnailViewerActivityTest.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IRemoteCallback;
import android.preference.PreferenceManager;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.view.View;

import com.alsarix.MediaBrowser.views.MediaViewer;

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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The screensaver and the folder picking of its settings */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class DayDreamTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * The Robolectric Application, used for preferences, package lookups and strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** @return a bookmark of Trips, which holds Sea/a.png and Hills/b.png */
    private MediaFolder trips() throws Exception {
        File trips = temp.newFolder("Trips");
        for (String path : new String[]{"Sea/a.png", "Hills/b.png"}) {
            File file = new File(trips, path);
            // mkdir creates only the one missing level, since Trips already exists.
            file.getParentFile().mkdir();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Each file holds real PNG data of a 40x30 image.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        Uri uri = Uri.fromFile(trips);
        // The bookmark is only returned, and each test adds it to the list it needs.
        return new MediaFolder(wq.sourceFor(uri), uri, "Trips", 1000);
    }

    private List<Uri> daydreamFolder() {
        List<Uri> uris = new ArrayList<>();
        // Only direct children are read, so an added folder counts as one Uri.
        for (MediaItem item : wq.getInstance().getDaydreamFolder().children)
            uris.add(item.uri);
        return uris;
    }

    @Test
    public void theSettingsPickFoldersForTheDaydreamAndKeepThem() throws Exception {
        // Sets the coach marks as shown before the browser starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("coachmarks_shown", true).commit();
        wq.getInstance().bookmarks.addChild(trips());
        // The dream's manifest entry must require BIND_DREAM_SERVICE, and its meta-data names the
        // settings activity opened next.
        ServiceInfo dream = app.getPackageManager().getServiceInfo(new ComponentName(app, DayDream.class), PackageManager.GET_META_DATA);
        assertEquals(Manifest.permission.BIND_DREAM_SERVICE, dream.permission);
        Intent settings = new Intent().setComponent(DreamService.getDreamMetadata(app, dream).settingsActivity);

        BookmarkActionsTest actions = new BookmarkActionsTest();
        ThumbnailViewerActivityTest browser = actions.browser;
        browser.controller = Robolectric.buildActivity(ThumbnailViewerActivityWithCoachMarkDlg.class, settings).setup();
        browser.activity = browser.controller.get();
        // When opened as the dream's settings, the browser hides its action bar and shows the
        // daydream help text.
        assertEquals(View.GONE, browser.activity.actionBar.getVisibility());
        View screen = browser.activity.getWindow().getDecorView();
        assertNotNull(viewWithText(screen, app.getString(R.string.daydream_help)));
        // The picker lists the Screensaver folder next to the bookmark.
        browser.waitForTitles("Screensaver", "Trips");
        browser.cell("Trips").performClick();
        browser.waitForTitles("Hills", "Sea");
        // choose comes from BookmarkActionsTest and works through the same browser instance, whose
        // controller and activity were just set.
        actions.choose("Sea", R.id.action_add_to_daydream);
        ThumbnailViewerActivityTest.idle();
        assertNotNull(viewWithText(screen, app.getString(R.string.daydream_folder_added)));

        browser.controller.pause().stop();
        RuntimeEnvironment.getApplication().onCreate();
        // The picked subfolder is stored as its file Uri under the temp root and is still there
        // after onCreate.
        assertEquals(List.of(Uri.fromFile(new File(temp.getRoot(), "Trips/Sea"))), daydreamFolder());
    }

    @Test
    public void theDreamShowsTheDaydreamFolderAtRandomUntilItStops() throws Exception {
        // Sets animation_speed to 2000, the same amount of time the test idles between the two
        // pictures below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("animation_speed", "2000").commit();
        wq.getInstance().getDaydreamFolder().addChild(trips());

        // As Android starts a dream: attach asks the dream manager for the DreamActivity whose window it takes
        DayDream dream = Robolectric.buildService(DayDream.class).create().get();
        // A one-slot array lets the lambda store the captured intent.
        Intent[] activity = new Intent[1];
        // The proxy keeps the intent given to startDreamActivity and answers every call with null.
        ReflectionHelpers.setField(dream, "mDreamManager", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IDreamManager.class},
                (proxy, method, args) -> method.getName().equals("startDreamActivity") ? activity[0] = (Intent) args[0] : null));
        // attach is invoked by reflection with a new binder token, two false flags and a callback
        // that ignores its result.
        ReflectionHelpers.callInstanceMethod(dream, "attach", ClassParameter.from(IBinder.class, new Binder()),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(IRemoteCallback.class, new IRemoteCallback.Stub() {
                    @Override
                    public void sendResult(Bundle data) {
                    }
                }));
        // Building the DreamActivity from the captured intent provides the window the dream's
        // views are placed in.
        Robolectric.buildActivity(DreamActivity.class, activity[0]).setup();

        MediaViewer viewer = dream.findViewById(R.id.imageViewer);
        // The viewer's context is the dream service, not the activity.
        assertTrue(viewer.getContext() instanceof DayDream);
        // shownAfter is passed the name last shown, or null for the first picture.
        String first = shownAfter(viewer, null);
        idle(2000);
        // Two distinct names show that both pictures appear, in either order.
        assertEquals(Set.of("a.png", "b.png"), Set.of(first, shownAfter(viewer, first)));

        // Once dreaming stops there is no player, and five more seconds of looper time start none.
        dream.onDreamingStopped();
        assertNull(viewer.getCurrentPlayer());
        idle(5000);
        assertNull(viewer.getCurrentPlayer());
    }
}
