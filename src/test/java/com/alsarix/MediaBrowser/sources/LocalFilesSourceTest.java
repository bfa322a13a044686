/*
 * Tests the local-file source and two setup fragments. folderWithMedia creates empty files of
 * several kinds, a hidden file and a subfolder. load and addWith run inside Host, which stores the
 * loaded folder or the failure in an AtomicReference that Background.waitFor polls. Listings are
 * expected to show subfolders first, then media files only, in the chosen sort order.
 */
package com.alsarix.MediaBrowser.sources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.alsarix.MediaBrowser.Background;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.parceler.CollectionLoader;
import org.parceler.LoadRequest;
import org.parceler.MediaItem;
import org.parceler.MediaFolder;
import org.parceler.MediaSource;
import org.parceler.SourceSetup;
import org.parceler.LocalFilesSetup;
import org.parceler.wq;
import org.parceler.wu;
import org.parceler.SyncSetup;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LocalFilesSourceTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Hosts a setup fragment and receives what it loads, like the add-source screen */
    public static class Host extends FragmentActivity implements CollectionLoader.Listener {
        /**
         * Holds whichever callback fired last, either a folder or an exception; it stays null
         * until then, and the AtomicReference makes the value visible to the polling thread.
         */
        final AtomicReference<Object> result = new AtomicReference<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // An empty FrameLayout gives a content root, so fragments can be added at
            // android.R.id.content.
            setContentView(new android.widget.FrameLayout(this));
        }

        @Override
        public void onLoadFailed(MediaItemNotFoundException e, LoadRequest request) {
            result.set(e);
        }

        @Override
        public void onLoaded(MediaFolder folder, LoadRequest request) {
            result.set(folder);
        }
    }

    private File folderWithMedia(File dir) throws IOException {
        // The files are empty; notes.txt and .hidden.jpg are expected to be left out, so listings
        // have five entries including sub.
        for (String name : new String[]{"b.jpg", "a.jpg", "c.png", "d.mp4", "notes.txt", ".hidden.jpg"})
            new File(dir, name).createNewFile();
        new File(dir, "sub").mkdir();
        return dir;
    }

    private static List<String> titles(MediaFolder folder) {
        List<String> titles = new ArrayList<>();
        for (MediaItem item : folder.children)
            titles.add(item.title);
        return titles;
    }

    private static Object load(MediaSource source, Uri uri) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The Host serves as both the context and the listener that receives the result.
        source.load(host, uri, new LoadRequest(true, 103, 256), host);
        return Background.waitFor(host.result::get);
    }

    @Test
    public void listsSubFoldersAndMediaInTheChosenOrder() throws Exception {
        Uri uri = Uri.fromFile(folderWithMedia(temp.getRoot()));
        MediaSource source = wq.sourceFor(uri);

        MediaFolder folder = (MediaFolder) load(source, uri);
        // sub comes first, then names in ascending order, although b.jpg was created before a.jpg.
        assertEquals(List.of("sub", "a.jpg", "b.jpg", "c.png", "d.mp4"), titles(folder));
        assertTrue(folder.children.get(0).isFolder());
        assertTrue(folder.children.get(4).isVideo());

        source.sortStyle = MediaSource.SORT_NAME_DESC;
        // SORT_NAME_DESC reverses the files but keeps the folder first.
        assertEquals(List.of("sub", "d.mp4", "c.png", "b.jpg", "a.jpg"), titles((MediaFolder) load(source, uri)));
    }

    @Test
    public void aMissingFolderIsNotFound() throws Exception {
        // This folder is never created, so loading it must fail.
        Uri uri = Uri.fromFile(new File(temp.getRoot(), "gone"));
        assertTrue(load(wq.sourceFor(uri), uri) instanceof MediaItemNotFoundException);
    }

    private Object addWith(SourceSetup fragment, String path) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // commitNow attaches the fragment synchronously, so getView is non-null on the next lines.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // A null path skips typing, as with the sync setup, which has no path to type.
        if (path != null)
            ((EditText) fragment.getView().findViewById(R.id.idPath)).setText(path);
        fragment.getView().findViewById(R.id.idAddBtn).performClick();
        return Background.waitFor(host.result::get);
    }

    @Test
    public void thePickedFolderIsHandedToTheHost() throws Exception {
        File dir = folderWithMedia(temp.newFolder("Pictures"));
        MediaFolder folder = (MediaFolder) addWith(new LocalFilesSetup(), dir.getPath());
        assertEquals(Uri.fromFile(dir), folder.uri);
        // Five children: sub and the four media files.
        assertEquals(5, folder.children.size());
    }

    @Test
    public void theSyncFolderIsListedFromItsOwnRoot() throws Exception {
        folderWithMedia(wu.root());
        MediaFolder folder = (MediaFolder) addWith(SyncSetup.newInstance(wu.ROOT, false), null);
        assertEquals(wu.ROOT, folder.uri);
        assertEquals(List.of("sub", "a.jpg", "b.jpg", "c.png", "d.mp4"), titles(folder));
        assertEquals("sync:///sub", folder.children.get(0).uri.toString());
        // The name contains a space and a '#', which in a Uri starts a fragment; the title must
        // still come back whole, and the file must still open.
        new File(wu.root(), "sub/a #1.png").createNewFile();
        MediaItem odd = ((MediaFolder) load(folder.source, Uri.parse("sync:///sub"))).children.get(0);
        assertEquals("a #1.png", odd.title);
        folder.source.openStream(null, odd, 0, 0).close();
    }
}
