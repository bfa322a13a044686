/*
 * Robolectric tests of the TV browser, run with the television qualifier and native graphics so
 * that JPEGs really decode. Before each test, two temporary folders of real images are bookmarked
 * and the UI mode manager is set to TV. The tests open the browser from the home menu or directly.
 * They then poll until cards show thumbnails, open a folder, check that the selected image's
 * colour becomes the background, walk back up with Back, and check that an image card starts the
 * viewer with that file's URI.
 */
package com.alsarix.MediaBrowser.leanback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRowPresenter;

import com.alsarix.MediaBrowser.Background;
import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.MediaViewerActivity;
import com.alsarix.MediaBrowser.leanback.util.CustomTitleView;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.ThumbnailViewerActivityWithCoachMarkDlg;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.parceler.MediaFolder;
import org.parceler.LeanbackBrowseFragment;
import org.parceler.wq;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The TV browser, on a TV with two bookmarks of folders of real files */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "television")
public class LeanbackActivityTest {
    /**
     * TemporaryFolder deletes the folders it created after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File pictures;
    private LeanbackActivity activity;

    /**
     * Writes a solid 64 by 48 JPEG, so each thumbnail and background has a known, testable colour.
     */
    private static void image(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Before
    public void bookmarks() throws Exception {
        pictures = temp.newFolder("Pictures");
        // Opaque blue in ARGB; the background check later expects blue because a.jpg is the
        // selected card.
        image(new File(pictures, "a.jpg"), 0xFF0000FF);
        File trip = new File(pictures, "Trip");
        trip.mkdir();
        image(new File(trip, "sea.jpg"), 0xFF00FF00);
        File holiday = temp.newFolder("Holiday");
        image(new File(holiday, "b.jpg"), 0xFFFF0000);
        // The folder names are the titles that the tests later wait for as cards.
        for (File folder : new File[]{pictures, holiday})
            wq.getInstance().bookmarks.addChild(new MediaFolder(wq.sourceFor(Uri.fromFile(folder)), Uri.fromFile(folder), folder.getName(), 1000));
        // isTvDevice is asserted in a test, and it needs the UI mode manager to report television
        // mode on top of the resource qualifier.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    /** @return the views of the type below the view */
    static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        // Visits the view before its children, depth first, and appends every match to the
        // caller's list, which is also returned.
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                views(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    /**
     * Returns the first TextView whose whole text equals the given text, or null. Callers either
     * click the result or check it is not null.
     */
    static View viewWithText(View root, String text) {
        for (TextView view : views(root, TextView.class, new ArrayList<>()))
            if (text.equals(view.getText().toString()))
                return view;
        return null;
    }

    /** Waits until the cards with these titles show their thumbnails */
    private ImageCardView waitForCards(String... titles) {
        // The lambda returns null until every title has a card with a main image set. It then
        // returns the card of the first title, so the caller can click it.
        return Background.waitFor(() -> {
            Map<String, ImageCardView> shown = new HashMap<>();
            // Cards are keyed by title; if two share a title, the last one found wins.
            for (ImageCardView card : views(activity.getWindow().getDecorView(), ImageCardView.class, new ArrayList<>()))
                shown.put(card.getTitleText().toString(), card);
            for (String title : titles)
                if (shown.get(title) == null || shown.get(title).getMainImage() == null)
                    return null;
            return shown.get(titles[0]);
        });
    }

    private LeanbackActivity start() {
        activity = Robolectric.buildActivity(LeanbackActivity.class).setup().get();
        return activity;
    }

    @Test
    public void theMenuStartsTheTvBrowserWithTheBookmarksAsCards() {
        assertTrue(MediaBrowserApp.isTvDevice());
        ThumbnailViewerActivityWithCoachMarkDlg home = Robolectric.buildActivity(ThumbnailViewerActivityWithCoachMarkDlg.class).setup().get();
        // The home screen's menu button is found by its label, since the helper searches by text.
        viewWithText(home.getWindow().getDecorView(), home.getString(R.string.btn_menu)).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The Leanback item is chosen by calling the popup's click listener directly. Its effects
        // are the hint toast and the started intent checked next.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_start_leanback));
        assertEquals(app.getString(R.string.leanback_hint_1), ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(home).getNextStartedActivity();
        // Building from the intent the home screen started checks the real launch path rather than
        // a bare start.
        activity = Robolectric.buildActivity(LeanbackActivity.class, started).setup().get();

        waitForCards("Pictures", "Holiday");
        CustomTitleView title = (CustomTitleView) activity.findViewById(R.id.browse_title_group);
        assertEquals(app.getString(R.string.app_name), ((TextView) title.findViewById(R.id.idTitle)).getText().toString());
        assertTrue(viewWithText(activity.getWindow().getDecorView(), app.getString(R.string.action_settings)) != null);
    }

    @Test
    public void foldersOpenAsRowsTheSelectionIsTheBackgroundAndBackGoesUp() {
        start();
        // Clicking the Pictures card opens that folder, whose subfolder and image then appear as
        // cards.
        waitForCards("Pictures", "Holiday").performClick();
        waitForCards("Trip", "a.jpg");
        LeanbackBrowseFragment browser = (LeanbackBrowseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // Selecting item 1 of row 1 makes that card the browser's background.
        browser.setSelectedPosition(1, false, new ListRowPresenter.SelectItemViewHolderTask(1));
        Bitmap background = Background.waitFor(() -> activity.backgroundHelper.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) activity.backgroundHelper.getDrawable()).getBitmap() : null);
        // JPEG compression shifts colours slightly, so the centre pixel is checked against
        // thresholds rather than for exact equality.
        int color = background.getPixel(background.getWidth() / 2, background.getHeight() / 2);
        assertTrue(Integer.toHexString(color), Color.blue(color) > 200 && Color.red(color) < 50);

        // The first Back returns to the two bookmark cards and leaves the activity open. The
        // second Back, at the top level, finishes it.
        activity.onBackPressed();
        Background.waitFor(() -> browser.getAdapter().size() == 2 ? true : null);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anImageCardOpensTheViewerOnIt() {
        start();
        waitForCards("Pictures").performClick();
        waitForCards("a.jpg").performClick();
        // The viewer is started for a result, and its SelectedImage extra holds the file URI as a
        // string.
        ShadowActivity.IntentForResult viewer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaViewerActivity.class.getName(), viewer.intent.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(pictures, "a.jpg")).toString(), viewer.intent.getStringExtra("SelectedImage"));
    }
}
