/*
 * Robolectric tests of a bookmark's long-press menu, its actions and the drawer's clipboard, run
 * through a ThumbnailViewerActivityTest instance that launches the browser, finds cells and waits
 * for titles. Before each test, the coach marks are set as shown and two editable bookmarks of
 * real temp folders are added to the shared wq bookmarks, then the browser launches. menu collects
 * a cell's context-menu item ids from the newest dialog, and choose clicks one of those ids. touch
 * and drag dispatch raw motion events at view centres to move cells and clipboard items. Some
 * tests stop the activity and call the Application's onCreate again before reading the bookmarks,
 * so a change must outlast that restart.
 */
package com.alsarix.MediaBrowser;

import static com.alsarix.MediaBrowser.ThumbnailViewerActivityTest.texts;
import static com.alsarix.MediaBrowser.ThumbnailViewerActivityTest.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alsarix.MediaBrowser.sources.LocalFilesSource;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The context menu of a bookmark and the clipboard, on a home screen with two bookmarks of real folders */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class BookmarkActionsTest {
    /**
     * Holds the Music and Pictures folders and any other folders a test creates.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Launching, cell lookup and title waits are delegated to that instance. Tests reassign its
     * controller and activity when they start a different screen.
     */
    final ThumbnailViewerActivityTest browser = new ThumbnailViewerActivityTest();

    /** Home screen: Music and Pictures, editable bookmarks; each folder holds Trip and a.png */
    @Before
    public void twoBookmarks() throws Exception {
        // Sets the coach marks as shown before launch. commit writes synchronously, so the
        // activity reads the value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("coachmarks_shown", true).commit();
        for (String name : new String[]{"Music", "Pictures"}) {
            File folder = temp.newFolder(name);
            new File(folder, "Trip").mkdir();
            new File(folder, "a.png").createNewFile();
            Uri uri = Uri.fromFile(folder);
            // Gives a fixed timestamp of 1000, far older than any current time, which the copy
            // test relies on.
            MediaFolder bookmark = new MediaFolder(wq.sourceFor(uri), uri, name, 1000);
            // Editable with no FLAG_NO_COPY or FLAG_NOT_SHAREABLE, so the full home-screen menu is
            // offered.
            bookmark.flags = MediaItem.FLAG_EDITABLE;
            wq.getInstance().bookmarks.addChild(bookmark);
        }
        // Launches only after both bookmarks are added, so the first screen lists them.
        browser.launch();
        browser.waitForTitles("Music", "Pictures");
    }

    private static MediaItem bookmark(String title) {
        for (MediaItem item : wq.getInstance().bookmarks.children)
            if (item.title.equals(title))
                return item;
        // Returns null when no bookmark has that title, which the delete test checks for.
        return null;
    }

    /** @return the items of the cell's context menu, which stays open when it has any */
    private List<Integer> menu(String title) {
        // The dialog that was newest before the long press is remembered, so a new one can be told
        // apart from it.
        Dialog last = ShadowDialog.getLatestDialog();
        browser.cell(title).performLongClick();
        List<Integer> ids = new ArrayList<>();
        // Dismisses the earlier dialog, leaving only the new menu open.
        if (last != null)
            last.dismiss();
        // If the long press opened no dialog, the newest is still the old one, menu stays null,
        // and the result is an empty list.
        ListView menu = ShadowDialog.getLatestDialog() == last ? null : ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; menu != null && i < menu.getCount(); i++)
            ids.add(((MenuItem) menu.getItemAtPosition(i)).getItemId());
        return ids;
    }

    void choose(String title, int id) {
        // Looks the item up by id, so tests do not depend on where it sits in the menu.
        int position = menu(title).indexOf(id);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(position);
    }

    /** @return the dialog that the action opened */
    private static androidx.appcompat.app.AlertDialog dialog() {
        // Action dialogs are AppCompat AlertDialogs, unlike the framework AlertDialog that holds
        // the context menu.
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Starts the home screen with an editable bookmark Photos of the Uri; @return the text of its Properties */
    String properties(Uri uri) throws Exception {
        // Uses timestamp 0 and the fixed title Photos, the name the next lines wait for and
        // long-press.
        MediaFolder bookmark = new MediaFolder(wq.sourceFor(uri), uri, "Photos", 0);
        bookmark.flags = MediaItem.FLAG_EDITABLE;
        wq.getInstance().bookmarks.addChild(bookmark);
        browser.launch();
        browser.waitForTitles("Photos");
        choose("Photos", R.id.action_bookmark_props);
        // The Properties text is read from the dialog's standard message view.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void assertShown(int text, Object... args) {
        // Idles first so that a posted message is on screen. args fill the string's format
        // placeholders.
        ThumbnailViewerActivityTest.idle();
        assertNotNull(viewWithText(browser.activity.getWindow().getDecorView(), browser.activity.getString(text, args)));
    }

    private List<String> clipboard() {
        // Reads the clipboard as the drawer's texts, listing its heading before its items.
        return texts(browser.activity.findViewById(R.id.nav_drawer));
    }

    /**
     * Sends the event through the activity at the view's centre on screen, shifted dx pixels to
     * the right. Idling before and after lets layout and posted drag work run.
     */
    private void touch(long down, int action, View at, int dx) {
        ThumbnailViewerActivityTest.idle();
        int[] xy = new int[2];
        at.getLocationOnScreen(xy);
        browser.activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xy[0] + at.getWidth() / 2f + dx, xy[1] + at.getHeight() / 2f, 0));
        ThumbnailViewerActivityTest.idle();
    }

    /** Holds a finger on the view until it is picked up (a cell: after the long press), drops it on the target */
    private void drag(View view, View target) {
        // The whole gesture shares this one down time, as a real touch sequence does.
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, view, 0);
        // Holding for one second, longer than Android's long-press delay, lets a cell be picked up
        // before the finger moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A 60 px move inside the source view starts the drag before the finger moves onto the
        // target.
        touch(down, MotionEvent.ACTION_MOVE, view, 60);
        touch(down, MotionEvent.ACTION_MOVE, target, 0);
        touch(down, MotionEvent.ACTION_UP, target, 0);
    }

    @Test
    public void aLongPressShowsTheActionsThatTheFlagsAllow() {
        // With only FLAG_EDITABLE, all five actions show, in this order.
        assertEquals(List.of(R.id.action_rename_bookmark, R.id.action_delete_bookmark, R.id.action_copyClipboard, R.id.action_share_bookmark, R.id.action_start_random_slideshow), menu("Pictures"));
        // Adding both flags drops the clipboard copy and share actions and leaves the other three.
        bookmark("Music").flags |= MediaItem.FLAG_NO_COPY | MediaItem.FLAG_NOT_SHAREABLE;
        assertEquals(List.of(R.id.action_rename_bookmark, R.id.action_delete_bookmark, R.id.action_start_random_slideshow), menu("Music"));
    }

    @Test
    public void renameShowsTheNewNameAndKeepsIt() {
        choose("Pictures", R.id.action_rename_bookmark);
        EditText name = (EditText) viewWithText(dialog().getWindow().getDecorView(), "Pictures");
        name.setText("Holidays");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The grid must show the renamed bookmark beside Music.
        browser.waitForTitles("Holidays", "Music");

        // Reading Holidays after stop and a fresh onCreate shows the name was stored, not only
        // shown.
        browser.controller.pause().stop();
        RuntimeEnvironment.getApplication().onCreate();
        assertNotNull(bookmark("Holidays"));
    }

    @Test
    public void deleteAsksRemovesAndMovesTheFocusToANeighbour() {
        // Music is focused first, so the test can check that focus moves to the remaining
        // neighbour after deletion.
        browser.cell("Music").requestFocusFromTouch();
        choose("Music", R.id.action_delete_bookmark);
        assertEquals(browser.activity.getString(R.string.thumb_DeleteBookmark), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        browser.waitForTitles("Pictures");
        assertTrue(browser.cell("Pictures").hasFocus());
        assertShown(R.string.thumb_BookmarkDeleted);
        assertNull(bookmark("Music"));
    }

    @Test
    public void propertiesShowTheSourceTheAddressAndTheSettings() {
        // An anonymous LocalFilesSource returns one setting so the Properties text has a settings
        // line, while the source name stays Local files.
        bookmark("Music").source = new LocalFilesSource() {
            @Override
            public Bundle getSettings(Uri uri) {
                Bundle settings = new Bundle();
                settings.putString("user", "ann");
                return settings;
            }
        };
        choose("Music", R.id.action_bookmark_props);
        // The lines are Source, then Address, then one "key: value" per setting, joined by
        // newlines.
        assertEquals("Source: Local files\nAddress: " + bookmark("Music").uri + "\nuser: ann", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void shareSendsTheAddress() {
        choose("Pictures", R.id.action_share_bookmark);
        // Share goes through a chooser, and the actual send intent is the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(browser.activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(bookmark("Pictures").uri.toString(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aCopyInTheClipboardIsDraggedOntoTheHomeScreen() {
        choose("Pictures", R.id.action_copyClipboard);
        // After a copy the drawer lists the Clipboard heading and then the copied title.
        assertEquals(List.of("Clipboard", "Pictures"), clipboard());
        // Dropping the clipboard entry on a home-screen cell adds a third bookmark, and the
        // message names the item and the literal destination Media Browser.
        drag(viewWithText(browser.activity.findViewById(R.id.nav_drawer), "Pictures"), browser.cell("Music"));
        browser.waitForTitles("Music", "Pictures", "Pictures");
        assertShown(R.string.thumb_BookmarkAdded, "Pictures", "Media Browser");
        assertEquals(3, wq.getInstance().bookmarks.children.size());
    }

    @Test
    public void copyToTheHomeScreenAddsACopyWithAFreshTimestamp() {
        // Taken before the copy so that the fixed 1000 of the original bookmarks could never pass
        // the later check.
        long before = System.currentTimeMillis();
        browser.cell("Pictures").performClick();
        browser.waitForTitles("Trip", "a.png");
        // Trip is a subfolder inside Pictures, copied to the home screen from inside the folder.
        choose("Trip", R.id.action_copyHomeScreen);
        assertShown(R.string.thumb_BookmarkAdded, "Trip", browser.activity.getString(R.string.thumb_HomeScreen));
        browser.controller.pause().stop();
        RuntimeEnvironment.getApplication().onCreate();
        // After the restart the copy's timestamp is at least the time taken before it, so the copy
        // gets a fresh value.
        assertTrue(bookmark("Trip").timestamp >= before);
    }

    @Test
    public void randomSlideshowStartsWithTheBookmark() {
        choose("Pictures", R.id.action_start_random_slideshow);
        Intent started = shadowOf(browser.activity).getNextStartedActivity();
        // The slideshow intent carries the bookmark's Uri as the string extra MediaItems.
        assertEquals(RandomMediaViewerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(bookmark("Pictures").uri.toString(), started.getStringExtra("MediaItems"));
    }

    @Test
    public void inAFolderAndWhenPickingFoldersTheMenuChanges() {
        browser.cell("Pictures").performClick();
        browser.waitForTitles("Trip", "a.png");
        // Inside a folder, the subfolder offers no rename or delete but does offer copy to home
        // screen. The file a.png opens no menu at all.
        assertEquals(List.of(R.id.action_copyClipboard, R.id.action_copyHomeScreen, R.id.action_share_bookmark, R.id.action_start_random_slideshow), menu("Trip"));
        assertEquals(List.of(), menu("a.png"));

        // Started with the $select_folder$ action, the browser lists Screensaver among the home
        // cells.
        browser.controller = Robolectric.buildActivity(ThumbnailViewerActivityWithCoachMarkDlg.class, new Intent("$select_folder$")).setup();
        browser.activity = browser.controller.get();
        browser.waitForTitles("Music", "Pictures", "Screensaver");
        // In folder-picking mode a bookmark offers only rename and delete, and a subfolder offers
        // only add to daydream.
        assertEquals(List.of(R.id.action_rename_bookmark, R.id.action_delete_bookmark), menu("Pictures"));
        browser.cell("Pictures").performClick();
        browser.waitForTitles("Trip", "a.png");
        assertEquals(List.of(R.id.action_add_to_daydream), menu("Trip"));
    }

    @Test
    public void aCellGoesToTheClipboardButNotOntoItsOwnGridNorAFolder() {
        // Dropping a cell on another cell of its own grid leaves the home screen as it was.
        drag(browser.cell("Pictures"), browser.cell("Music"));
        assertEquals(List.of("Music", "Pictures"), browser.titles());
        // Dropping a cell on the drawer copies it to the clipboard.
        drag(browser.cell("Pictures"), browser.activity.findViewById(R.id.nav_drawer));
        assertEquals(List.of("Clipboard", "Pictures"), clipboard());

        // With FLAG_NO_COPY set, the drag to the drawer adds nothing.
        bookmark("Music").flags |= MediaItem.FLAG_NO_COPY;
        drag(browser.cell("Music"), browser.activity.findViewById(R.id.nav_drawer));
        assertEquals(List.of("Clipboard", "Pictures"), clipboard());

        browser.cell("Music").performClick();
        browser.waitForTitles("Trip", "a.png");
        // A clipboard item dropped on a subfolder's cell leaves the folder listing unchanged.
        drag(viewWithText(browser.activity.findViewById(R.id.nav_drawer), "Pictures"), browser.cell("Trip"));
        assertEquals(List.of("Trip", "a.png"), browser.titles());
    }
}

