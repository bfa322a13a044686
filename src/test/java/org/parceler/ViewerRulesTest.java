/*
 * Checks MediaItemIterator's stepping, its playlist split and its reload over hand-built folders,
 * and the fallback of AnimationStyle.fromName.
 */
package org.parceler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.net.Uri;

import com.alsarix.MediaBrowser.views.MediaViewer.AnimationStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewerRulesTest {
    private static MediaFolder folder(String... names) {
        MediaFolder folder = new MediaFolder(null, Uri.parse("file:///pics"), "pics", 0);
        for (String name : names) {
            // Names ending .mp3 get format 4 and names ending .mp4 get 2; any other name with a
            // dot gets 1, and an undotted name such as "sub" gets 0.
            int format = name.endsWith(".mp3") ? 4 : name.endsWith(".mp4") ? 2 : name.contains(".") ? 1 : 0;
            folder.addChild(new MediaItem(null, Uri.parse("file:///pics/" + name), name, format, 0));
        }
        return folder;
    }

    @Test
    public void theCursorStepsRoundTheImagesAndVideosAndKeepsTheMusicApart() {
        MediaItemIterator cursor = MediaItemIterator.create(null, VideoPlayerType.INTERNAL_SURFACEVIEW, folder("a.jpg", "sub", "b.mp4", "song.mp3", "c.png"),
                Uri.parse("file:///pics/c.png"), 0);
        // Three items are left, a.jpg, b.mp4 and c.png; "sub" and song.mp3 stay out of the cursor.
        assertEquals(3, cursor.size());
        assertEquals("c.png", cursor.current().title);
        assertEquals("a.jpg", cursor.peek(1).title); // a peek does not move
        assertEquals("c.png", cursor.current().title);
        assertEquals("a.jpg", cursor.move(1).title);
        assertEquals("c.png", cursor.move(-1).title);
        // The cursor wraps around: from c.png at index 2, a step of -4 gives -2, which wraps to
        // index 1 of 3, b.mp4.
        assertEquals("b.mp4", cursor.move(-4).title);
        assertEquals("song.mp3", cursor.playlist.children.get(0).title);
        assertFalse(cursor.needsRefresh());

        // The reloaded folder has no .mp3, so the playlist goes away, and the cursor stays on
        // b.mp4 by its URI even though its index changed.
        new MediaItemIterator.Reload(cursor, Uri.parse("file:///pics/b.mp4")).onLoaded(folder("b.mp4", "d.jpg"), LoadRequest.DEFAULT);
        assertEquals(2, cursor.size());
        assertEquals("b.mp4", cursor.current().title);
        assertNull(cursor.playlist);
        // A folder with nothing to step through gives no cursor at all, even with a null player
        // type and start URI.
        assertNull(MediaItemIterator.create(null, null, folder("sub", "song.mp3"), null, 0));
    }

    @Test
    public void anUnknownAnimationStyleIsSlide() {
        assertSame(AnimationStyle.HSPACE, AnimationStyle.fromName("HSPACE"));
        // Both a null name and an unknown one ("SPIN") fall back to SLIDE.
        assertSame(AnimationStyle.SLIDE, AnimationStyle.fromName(null));
        assertSame(AnimationStyle.SLIDE, AnimationStyle.fromName("SPIN"));
    }
}
