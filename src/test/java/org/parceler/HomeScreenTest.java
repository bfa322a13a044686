/*
 * Checks that a bookmark added to the bookmarks of wq.getInstance() comes back after detach and a
 * second application onCreate, keeping its URI, title, timestamp, folder type, editable flag and a
 * LocalFilesSource. Also checks that sourceFor rejects an unknown scheme.
 */
package org.parceler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.alsarix.MediaBrowser.sources.LocalFilesSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void aBookmarkIsThereAfterARestart() throws Exception {
        Uri uri = Uri.parse("file:///sdcard/Pictures");
        wq home = wq.getInstance();
        MediaFolder bookmark = new MediaFolder(wq.sourceFor(uri), uri, "Pictures", 1234);
        bookmark.flags = MediaItem.FLAG_EDITABLE;
        home.bookmarks.addChild(bookmark);
        home.detach();

        // Running onCreate again acts as the restart; assertNotSame then shows the bookmark was
        // not read from the same object in memory.
        RuntimeEnvironment.getApplication().onCreate();
        wq restarted = wq.getInstance();
        assertNotSame(home, restarted);
        MediaItem restored = restarted.bookmarks.children.get(0);
        assertEquals(uri, restored.uri);
        assertEquals("Pictures", restored.title);
        assertEquals(1234, restored.timestamp);
        assertTrue(restored.isFolder() && restored.hasFlag(MediaItem.FLAG_EDITABLE));
        // The source is expected to come from the file scheme of the stored URI.
        assertTrue(restored.source instanceof LocalFilesSource);
    }

    @Test
    public void aUriWithAnUnknownSchemeHasNoSource() {
        try {
            wq.sourceFor(Uri.parse("gopher://example/x"));
            // Reached only when sourceFor returns instead of throwing InstantiationException.
            fail();
        } catch (InstantiationException expected) {
        }
    }
}
