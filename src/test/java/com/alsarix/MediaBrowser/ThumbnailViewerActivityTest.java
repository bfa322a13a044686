/*
 * Robolectric tests that launch the thumbnail browser with the package's launch intent, on a
 * temporary Pictures folder that is bookmarked before each test. They drive it through clicks,
 * back presses, popup menus, touch gestures and activity results, and check the grid's cell
 * titles, the action bar, preferences, toasts and started intents. Folders load asynchronously, so
 * waitForTitles polls and moves the main looper on 20 ms per try until the laid-out cells show
 * exactly the expected titles in order. launch sets the activity and controller fields, so every
 * helper that reads them needs launch or start first. UpnpSourceTest reuses the package-visible
 * helpers.
 */
package com.alsarix.MediaBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alsarix.MediaBrowser.core.activity.HtmlViewerActivity;
import com.alsarix.MediaBrowser.leanback.LeanbackActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.parceler.GridCell;
import org.parceler.MediaFolder;
import org.parceler.wq;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The launcher screen, started as Android starts it, on a bookmark of a folder of real files */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class ThumbnailViewerActivityTest {
    /**
     * A fresh folder for each test. The files made in it are the real images the browser lists and
     * decodes.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File pictures;
    ThumbnailViewerActivity activity;
    /**
     * The launched class is assigned to activity, so it is a ThumbnailViewerActivity. Its coach
     * marks are what the first test clicks through.
     */
    ActivityController<ThumbnailViewerActivityWithCoachMarkDlg> controller;

    /**
     * Writes a real, decodable 64×48 image of one ARGB color so thumbnails can load. The format is
     * PNG when the name ends in .png and JPEG at quality 90 otherwise, so a.png is a PNG and b.jpg
     * and sea.jpg are JPEGs.
     */
    private static void image(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Home screen: a bookmark of Pictures, which holds Trip/sea.jpg, a.png and b.jpg */
    @Before
    public void bookmark() throws Exception {
        // newFolder creates the folder under the rule's root and fails if it already exists, which
        // holds because each test gets a new root.
        pictures = temp.newFolder("Pictures");
        image(new File(pictures, "b.jpg"), 0xFFFF0000);
        image(new File(pictures, "a.png"), 0xFF0000FF);
        // Trip is a subfolder, so the Pictures listing mixes one folder with two images: Trip,
        // a.png, b.jpg.
        File trip = new File(pictures, "Trip");
        trip.mkdir();
        image(new File(trip, "sea.jpg"), 0xFF00FF00);
        Uri uri = Uri.fromFile(pictures);
        // This bookmark, titled Pictures, is the only home-screen cell that start waits for.
        // waitForTitles compares the whole list, so any other bookmark would make start wait
        // without end.
        wq.getInstance().bookmarks.addChild(new MediaFolder(wq.sourceFor(uri), uri, "Pictures", 1000));
    }

    /**
     * These are the default shared preferences. The tests write folders_per_row_v and light_theme
     * here and read the sort_home and sort_localfiles keys from them.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Starts the app from the launcher and waits for the home screen */
    private ThumbnailViewerActivity start() {
        launch();
        waitForTitles("Pictures");
        return activity;
    }

    void launch() {
        // The launcher's MAIN/LAUNCHER intent for this package, so the activity starts the way the
        // home screen would start it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, postCreate, resume and makes the window visible, so views
        // are laid out before any cell is read.
        controller = Robolectric.buildActivity(ThumbnailViewerActivityWithCoachMarkDlg.class, launch).setup();
        activity = controller.get();
    }

    static void idle() {
        // The main looper is paused under Robolectric. idleFor moves its clock 20 ms on and runs
        // the tasks that fall due, such as posted loading results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** @return the titles of the grid's cells */
    List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Only the cells the RecyclerView has laid out count, so titles lists what is on screen
        // and not the whole adapter.
        RecyclerView grid = activity.recyclerView;
        // A cell's first visible text is its title. A cell with no visible text would make get(0)
        // throw IndexOutOfBoundsException.
        for (int i = 0; i < grid.getChildCount(); i++)
            titles.add(texts(grid.getChildAt(i)).get(0));
        return titles;
    }

    void waitForTitles(String... titles) {
        Background.waitFor(() -> {
            idle();
            // List equality checks order, so a sort change is seen. For example, Trip, b.jpg,
            // a.png does not match Trip, a.png, b.jpg. The lambda returns null to keep polling and
            // true once the lists match.
            return titles().equals(List.of(titles)) ? true : null;
        });
    }

    /**
     * Finds the laid-out cell whose first visible text equals the title. The cast holds because
     * the grid's children are GridCell views.
     */
    GridCell cell(String title) {
        RecyclerView grid = activity.recyclerView;
        for (int i = 0; i < grid.getChildCount(); i++)
            if (texts(grid.getChildAt(i)).get(0).equals(title))
                return (GridCell) grid.getChildAt(i);
        throw new AssertionError(title + " not in the grid");
    }

    /** @return the visible texts below the view */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Hidden or gone views and everything under them add nothing, so texts reflects what a
        // user sees. The walk is depth-first with parents before children.
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        // Empty TextViews are skipped, so get(0) in titles lands on the first text that is
        // actually shown.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /**
     * Returns the first view in depth-first order whose whole text equals the string, or null if
     * there is none. Unlike texts it ignores visibility, so a hidden match is still found.
     */
    static View viewWithText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private List<String> addressBar() {
        // The address bar reads as crumbs with separators, for example Media Browser, ›, Pictures,
        // ›, Trip.
        return texts(activity.findViewById(R.id.idBrowserAddressBar));
    }

    @Test
    public void startsOnTheHomeScreenWithThumbnailsAndShowsTheCoachMarksOnce() {
        start();
        ImageView thumbnail = (ImageView) cell("Pictures").getChildAt(0);
        // Polls until the thumbnail ImageView has a drawable, which means the image was decoded in
        // the background.
        Background.waitFor(thumbnail::getDrawable);
        List<String> bar = texts(activity.actionBar);
        // The action bar shows the app name followed by its four buttons' labels, in this order.
        assertEquals(List.of(app.getString(R.string.app_name), "Sort", "Refresh", "Add", "Menu"), bar);

        // Coach marks are searched in the whole decor view because they are drawn over the
        // activity's content.
        View decor = activity.getWindow().getDecorView();
        String next = activity.getString(R.string.coachmark_next);
        // A coach mark's text is its message, a blank line and the Next label. Clicking the mark's
        // parent moves on to the next mark.
        TextView mark = (TextView) viewWithText(decor, activity.getString(R.string.coachmark_add_folder) + "\n\n" + next);
        ((View) mark.getParent()).performClick();
        mark = (TextView) viewWithText(decor, activity.getString(R.string.coachmark_long_click_to_delete) + "\n\n" + next);
        ((View) mark.getParent()).performClick();
        // After the second Next there is no mark left to show.
        assertNull(viewWithText(decor, activity.getString(R.string.coachmark_long_click_to_delete) + "\n\n" + next));

        // A second launch in the same test shows no coach mark, so the fact that they were shown
        // outlives the first activity.
        start();
        assertNull(viewWithText(activity.getWindow().getDecorView(), activity.getString(R.string.coachmark_add_folder) + "\n\n" + next));
    }

    @Test
    public void foldersOpenAndTheAddressBarAndBackGoUp() {
        start();
        cell("Pictures").performClick();
        waitForTitles("Trip", "a.png", "b.jpg");
        cell("Trip").performClick();
        waitForTitles("sea.jpg");
        // Two folder levels deep, the crumbs are the root label and both folder titles, joined by
        // " › ".
        assertEquals(List.of("Media Browser", " › ", "Pictures", " › ", "Trip"), addressBar());

        // Clicking the Pictures crumb jumps straight to that level and drops Trip from the bar.
        viewWithText(activity.findViewById(R.id.idBrowserAddressBar), "Pictures").performClick();
        waitForTitles("Trip", "a.png", "b.jpg");
        assertEquals(List.of("Media Browser", " › ", "Pictures"), addressBar());

        // The first back goes from Pictures to the home level. The second back, at home, only
        // shows a toast and does not finish.
        activity.onBackPressed();
        waitForTitles("Pictures");
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.thumb_PressBackAgain), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A back soon after the toast finishes the activity. The next test shows that after 2001
        // ms it asks again instead.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFolderThatFailsToLoadLeavesTheBrowserOnTheLevelItShowed() throws Exception {
        start();
        // Files.walk lists parents before children, so the reverse order deletes files before
        // their folders. File.delete fails on a folder that still has entries.
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(pictures.toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        // The bookmark still exists but its folder is gone, so loading it fails with a message
        // that names the path.
        cell("Pictures").performClick();
        Background.waitFor(() -> {
            idle();
            return texts(activity.getWindow().getDecorView()).contains("Folder not found: " + pictures) ? true : null;
        });
        // Sorting after the failed load shows which level is current. sort_home is written and
        // sort_localfiles is not, so the browser stayed on the home level.
        viewWithText(activity.actionBar, "Sort").performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The shadow exposes the popup's listener, and calling it directly picks the second sort
        // style without a real menu tap.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        waitForTitles("Pictures");
        assertEquals(1, prefs().getInt("sort_home", -1));
        assertFalse(prefs().contains("sort_localfiles"));
        activity.onBackPressed();
        // Back still acts as it does at the home level and shows the press-again toast.
        assertEquals(activity.getString(R.string.thumb_PressBackAgain), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBackAfterTwoSecondsAsksAgain() {
        start();
        activity.onBackPressed();
        // 2001 ms is just past the two seconds in which a second back would finish. So the second
        // back shows the toast again: two toasts, and the activity is still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aMediaItemOpensTheViewerOnItsFolder() {
        start();
        cell("Pictures").performClick();
        waitForTitles("Trip", "a.png", "b.jpg");
        cell("a.png").performClick();

        // The viewer starts for a result with request code 1. It gets the folder URI as MediaItems
        // and the tapped file's URI as SelectedImage.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaViewerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        assertEquals(Uri.fromFile(pictures).toString(), started.intent.getStringExtra("MediaItems"));
        assertEquals(Uri.fromFile(new File(pictures, "a.png")).toString(), started.intent.getStringExtra("SelectedImage"));
        // The folder's three children, Trip, a.png and b.jpg, are cached under this key, so the
        // viewer can use the listing the browser already loaded.
        assertEquals(3, MediaBrowserApp.mediaItemCache.get(-1, Uri.fromFile(pictures)).children.size());

        // Back from the viewer, the folder shows again
        controller.pause().stop().restart().start().resume();
        // After the round trip the folder is shown, not the home level.
        waitForTitles("Trip", "a.png", "b.jpg");
    }

    @Test
    public void aSortStyleReordersTheFolderAndIsKeptForItsSource() {
        start();
        cell("Pictures").performClick();
        waitForTitles("Trip", "a.png", "b.jpg");
        viewWithText(activity.actionBar, "Sort").performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // The popup lists the sort_styles array in order, so menu index 1 is the second style.
        String[] styles = activity.getResources().getStringArray(R.array.sort_styles);
        for (int i = 0; i < styles.length; i++)
            assertEquals(styles[i], menu.getItem(i).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(1));

        // The second style keeps Trip first and puts b.jpg before a.png.
        waitForTitles("Trip", "b.jpg", "a.png");
        // The style is stored under a key for the folder's source, here local files, and the home
        // level's key is left untouched.
        assertEquals(1, prefs().getInt("sort_localfiles", -1));
        assertFalse(prefs().contains("sort_home"));
    }

    private int columns() {
        // The column count is the span count of the grid's GridLayoutManager.
        return ((GridLayoutManager) activity.recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    public void theColumnCountComesFromTheSettingClampedTo2To8() {
        // Each case pairs a stored setting with the expected columns. 12 is clamped to 8 and 1 to
        // 2. A non-number gives 4, the same count the pinch test starts from with no setting
        // stored. 3 is kept.
        String[][] cases = {{"12", "8"}, {"1", "2"}, {"abc", "4"}, {"3", "3"}};
        for (String[] c : cases) {
            // commit() writes at once, so the launch that follows reads the new value.
            prefs().edit().putString("folders_per_row_v", c[0]).commit();
            start();
            // The stored string is the failure message, so a broken case names itself.
            assertEquals(c[0], Integer.parseInt(c[1]), columns());
        }
    }

    /** Two fingers from the span to the other span across the grid */
    private void pinch(int fromSpan, int toSpan) {
        // A pinch made of raw touch events: one finger down at x=400, a second pointer added, ten
        // moves that widen or narrow the gap, then a cancel.
        long time = SystemClock.uptimeMillis();
        int y = 600;
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 400, y, 0));
        for (int step = 0; step <= 10; step++) {
            // Integer interpolation over 10 steps. From 200 to 600, step 5 gives 200+400*5/10=400,
            // so the fingers sit at x=200 and x=600.
            int span = fromSpan + (toSpan - fromSpan) * step / 10;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = 400 - span / 2f;
            coords[0].y = y;
            coords[1].x = 400 + span / 2f;
            coords[1].y = y;
            // Step 0 is the second finger's ACTION_POINTER_DOWN, with pointer index 1 shifted into
            // the action. The other steps are moves 20 ms apart.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // ACTION_CANCEL ends the gesture without a lift that could be taken as a tap.
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_CANCEL, 400, y, 0));
    }

    @Test
    public void aPinchChangesTheColumnsStoresThemAndRemindsOfTheUpgrade() {
        start();
        assertEquals(4, columns());
        pinch(200, 600);
        // Spreading the fingers from 200 to 600 px lowers the column count from 4.
        assertTrue(columns() < 4);
        // The new count is stored as a string under the same key the column-count test sets.
        assertEquals(String.valueOf(columns()), prefs().getString("folders_per_row_v", null));
        // The upgrade reminder is posted, so the looper must run before the toast exists.
        idle();
        assertEquals(app.getString(R.string.upgrade_reminder), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullToRefreshReloadsTheFolder() throws Exception {
        start();
        cell("Pictures").performClick();
        waitForTitles("Trip", "a.png", "b.jpg");
        // c.jpg is written after the folder is listed, so it can only show up through a reload.
        image(new File(pictures, "c.jpg"), 0xFF000000);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        long time = SystemClock.uptimeMillis();
        // A drag from y=200 down to y=1000 in 40 px steps goes far past the pull distance, so the
        // up event leaves the layout refreshing.
        refresh.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 400, 200, 0));
        for (int y = 220; y <= 1000; y += 40)
            refresh.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 400, y, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(time, time + 1100, MotionEvent.ACTION_UP, 400, 1000, 0));
        assertTrue(refresh.isRefreshing());
        // The spinner's animation, which no frame draws here, would end by telling the listener
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitForTitles("Trip", "a.png", "b.jpg", "c.jpg");
        // The spinner stops once the reload has shown c.jpg.
        assertFalse(refresh.isRefreshing());
    }

    private Menu openMenu() {
        // Each call opens a new popup, and pick acts on whichever popup opened last.
        viewWithText(activity.actionBar, "Menu").performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    private void pick(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // findItem looks up by id, so the picks do not depend on where an item sits in the menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    private List<Integer> ids(Menu menu) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            ids.add(menu.getItem(i).getItemId());
        return ids;
    }

    @Test
    public void theMenuOpensSettingsClipboardAboutHelpAndPurchase() {
        start();
        // On a device without the leanback feature the menu holds exactly these five items, in
        // this order.
        assertEquals(List.of(R.id.action_settings, R.id.action_toggle_clipboard, R.id.action_about, R.id.action_help, R.id.action_purchase), ids(openMenu()));

        pick(R.id.action_settings);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PreferencesActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Settings start for a result with request code 3. The light-theme check at the end
        // replays that result.
        assertEquals(3, settings.requestCode);

        // The clipboard panel is the nav_drawer view. The same menu item switches it between
        // VISIBLE and GONE.
        View clipboard = activity.findViewById(R.id.nav_drawer);
        openMenu();
        pick(R.id.action_toggle_clipboard);
        assertEquals(View.VISIBLE, clipboard.getVisibility());
        openMenu();
        pick(R.id.action_toggle_clipboard);
        assertEquals(View.GONE, clipboard.getVisibility());

        openMenu();
        pick(R.id.action_about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.about_text), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        openMenu();
        pick(R.id.action_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HtmlViewerActivity.class.getName(), help.getComponent().getClassName());
        // Help opens the HTML viewer with MODE set to 1.
        assertEquals(1, help.getIntExtra("MODE", 0));

        openMenu();
        pick(R.id.action_purchase);
        assertEquals(app.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());

        // the settings apply when the settings screen returns
        prefs().edit().putBoolean("light_theme", true).commit();
        // The OK result from settings makes the activity reread the preferences, so the
        // light_theme value committed just before now takes effect.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(MediaBrowserApp.isLightTheme());
    }

    @Test
    public void onATvTheMenuStartsTheLeanbackBrowser() {
        // The leanback system feature makes the device count as a TV for this launch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        start();
        assertTrue(ids(openMenu()).contains(R.id.action_start_leanback));
        // This call opens a new popup. The pick that follows uses that latest one.
        assertFalse(ids(openMenu()).contains(R.id.action_purchase_dbg));
        pick(R.id.action_start_leanback);
        Intent leanback = shadowOf(activity).getNextStartedActivity();
        assertEquals(LeanbackActivity.class.getName(), leanback.getComponent().getClassName());
        // The flags must be exactly FLAG_ACTIVITY_CLEAR_TOP, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, leanback.getFlags());
    }

    @Test
    public void theAddButtonPutsTheChosenFolderOnTheHomeScreenForGood() throws Exception {
        start();
        activity.actionBar.getAddBtn().performClick();
        ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
        // The add-source screen is built by hand from the captured intent, because Robolectric
        // records started activities but does not start them.
        AddMediaSourceActivity sources = Robolectric.buildActivity(AddMediaSourceActivity.class, add.intent).setup().get();
        // Picking the local-files row shows the path field and the Add button that are used next.
        viewWithText(sources.findViewById(R.id.navList), app.getString(R.string.localfiles_name)).performClick();
        idle();
        File music = temp.newFolder("Music");
        ((EditText) sources.findViewById(R.id.idPath)).setText(music.getPath());
        sources.findViewById(R.id.idAddBtn).performClick();
        // The screen finishes once the source is added. Its result code and intent are then passed
        // back to the browser as a real return would.
        Background.waitFor(() -> sources.isFinishing() ? true : null);

        shadowOf(activity).receiveResult(add.intent, shadowOf(sources).getResultCode(), shadowOf(sources).getResultIntent());
        // The new Music bookmark is listed before Pictures.
        waitForTitles("Music", "Pictures");

        // kept across a restart
        controller.pause().stop().destroy();
        // Clearing the static homeScreen before relaunching means the titles checked next cannot
        // come from that field's earlier value.
        MediaBrowserApp.homeScreen = null;
        launch();
        waitForTitles("Music", "Pictures");
    }
}
