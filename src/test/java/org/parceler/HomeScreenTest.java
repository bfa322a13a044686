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
        wq home = wq.q();
        ty bookmark = new ty(wq.e(uri), uri, "Pictures", 1234);
        bookmark.d = tw.FLAG_EDITABLE;
        home.a.b(bookmark);
        home.g();

        RuntimeEnvironment.getApplication().onCreate();
        wq restarted = wq.q();
        assertNotSame(home, restarted);
        tw restored = restarted.a.m.get(0);
        assertEquals(uri, restored.i);
        assertEquals("Pictures", restored.g);
        assertEquals(1234, restored.k);
        assertTrue(restored.k() && restored.b(tw.FLAG_EDITABLE));
        assertTrue(restored.c instanceof LocalFilesSource);
    }

    @Test
    public void aUriWithAnUnknownSchemeHasNoSource() {
        try {
            wq.e(Uri.parse("gopher://example/x"));
            fail();
        } catch (InstantiationException expected) {
        }
    }
}
