/*
 * Robolectric tests that drive the add-source screen through its row views. Each row is a
 * ViewGroup whose title sits in idTitle and whose second child holds the expanded setup when one
 * is open. Helpers collect the rows from navList, find a row by title and read its setup, and idle
 * lets the main looper run after each click. The tests check four things: the twelve kinds are
 * listed in sorted order, only one setup is expanded at a time and the screen scrolls to it, a
 * missing folder shows a message without finishing, and an expanded setup keeps its typed text
 * across a recreate.
 */
package com.alsarix.MediaBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The add-source screen, as the browser's add button opens it */
@RunWith(RobolectricTestRunner.class)
public class AddMediaSourceActivityTest {
    /**
     * Gives each test a fresh folder, so the "gone" path below names a file that the test never
     * creates.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * setup() takes the activity through create, start and resume, so its rows exist before any
     * click.
     */
    private AddMediaSourceActivity open() {
        return Robolectric.buildActivity(AddMediaSourceActivity.class).setup().get();
    }

    /**
     * Advances the main looper's clock by 200 ms so that posted and delayed work from a click runs
     * before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** @return the rows of the screen */
    private static List<ViewGroup> rows(Activity activity) {
        // Each direct child of navList is taken as one row, and the cast requires every child to
        // be a ViewGroup.
        ViewGroup list = activity.findViewById(R.id.navList);
        List<ViewGroup> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add((ViewGroup) list.getChildAt(i));
        return rows;
    }

    private static String title(ViewGroup row) {
        return ((TextView) row.findViewById(R.id.idTitle)).getText().toString();
    }

    /** @return the row's expanded setup, or null */
    private static View setup(ViewGroup row) {
        // The setup lives as the first child of the row's second child, so an empty container
        // means the row is collapsed.
        ViewGroup container = (ViewGroup) row.getChildAt(1);
        return container.getChildCount() > 0 ? container.getChildAt(0) : null;
    }

    private static ViewGroup row(Activity activity, String title) {
        for (ViewGroup row : rows(activity))
            if (title(row).equals(title))
                return row;
        // Fails with the missing title rather than returning null, so a lookup never yields a null
        // row.
        throw new AssertionError(title + " not listed");
    }

    @Test
    public void theTwelveKindsAreSortedAndOneSetupIsExpandedAtATime() {
        AddMediaSourceActivity activity = open();
        List<String> titles = new ArrayList<>();
        for (ViewGroup row : rows(activity))
            titles.add(title(row));
        // Twelve kinds are expected. sort(null) uses String's natural order, so the screen's order
        // must match a plain character-by-character comparison.
        assertEquals(12, titles.size());
        List<String> sorted = new ArrayList<>(titles);
        sorted.sort(null);
        assertEquals(sorted, titles);

        // Index 11 is the last of the twelve rows, captured before anything expands.
        ViewGroup last = rows(activity).get(11);
        ViewGroup local = row(activity, activity.getString(R.string.localfiles_name));
        local.findViewById(R.id.idTitle).performClick();
        idle();
        View localSetup = setup(local);
        assertTrue(localSetup.findViewById(R.id.idPath) != null);

        // Tapping the open one again keeps its setup as it is
        local.findViewById(R.id.idTitle).performClick();
        idle();
        // This is an identity check: a second tap must leave the very same setup view in place,
        // neither rebuilt nor collapsed.
        assertTrue(setup(local) == localSetup);

        // The last row expands, the one before collapses, and the screen scrolls to it
        last.findViewById(R.id.idTitle).performClick();
        idle();
        assertNull(setup(local));
        assertTrue(setup(last) != null);
        // One more second of looper time lets the smooth scroll run, and computeScroll then
        // applies its position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.scrollView.computeScroll(); // as a frame draws the smooth scroll
        // The visible bottom edge, scrollY plus the view's height, must reach the last row's
        // bottom, meaning that row is fully in view.
        assertTrue(activity.scrollView.getScrollY() + activity.scrollView.getHeight() >= last.getBottom());
    }

    @Test
    public void aSourceThatFailsToLoadShowsItsMessageAndAddsNothing() {
        AddMediaSourceActivity activity = open();
        ViewGroup local = row(activity, activity.getString(R.string.localfiles_name));
        local.findViewById(R.id.idTitle).performClick();
        idle();
        File gone = new File(temp.getRoot(), "gone");
        ((EditText) local.findViewById(R.id.idPath)).setText(gone.getPath());
        local.findViewById(R.id.idAddBtn).performClick();
        // The load completes off the main thread, so waitFor polls and idles the looper each round
        // until a toast exists, failing after 10 seconds.
        Background.waitFor(() -> {
            idle();
            return ShadowToast.getLatestToast() != null ? true : null;
        });
        // The message ends with the path as File.toString gives it.
        assertEquals("Folder not found: " + gone, ShadowToast.getTextOfLatestToast());
        // Staying open with no result intent shows that nothing was handed back as an added
        // source.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void anExpandedSetupStaysAfterRotation() {
        // The controller is kept so that recreate can rebuild the activity the way a rotation
        // does.
        ActivityController<AddMediaSourceActivity> controller = Robolectric.buildActivity(AddMediaSourceActivity.class).setup();
        String name = controller.get().getString(R.string.localfiles_name);
        row(controller.get(), name).findViewById(R.id.idTitle).performClick();
        idle();
        ((EditText) controller.get().findViewById(R.id.idPath)).setText("/x");
        controller.recreate();
        idle();
        AddMediaSourceActivity activity = controller.get();
        // After recreate the same row is expanded again with its typed text restored.
        assertEquals("/x", ((EditText) setup(row(activity, name)).findViewById(R.id.idPath)).getText().toString());
        // Tapping another row then collapses the restored setup, as for any open one.
        rows(activity).get(0).findViewById(R.id.idTitle).performClick();
        idle();
        assertNull(setup(row(activity, name)));
    }
}
