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
    private static ty folder(String... names) {
        ty folder = new ty(null, Uri.parse("file:///pics"), "pics", 0);
        for (String name : names) {
            int format = name.endsWith(".mp3") ? 4 : name.endsWith(".mp4") ? 2 : name.contains(".") ? 1 : 0;
            folder.b(new tw(null, Uri.parse("file:///pics/" + name), name, format, 0));
        }
        return folder;
    }

    @Test
    public void theCursorStepsRoundTheImagesAndVideosAndKeepsTheMusicApart() {
        tx cursor = tx.a(null, ue.INTERNAL_SURFACEVIEW, folder("a.jpg", "sub", "b.mp4", "song.mp3", "c.png"),
                Uri.parse("file:///pics/c.png"), 0);
        assertEquals(3, cursor.a());
        assertEquals("c.png", cursor.b().g);
        assertEquals("a.jpg", cursor.a(1).g); // a peek does not move
        assertEquals("c.png", cursor.b().g);
        assertEquals("a.jpg", cursor.b(1).g);
        assertEquals("c.png", cursor.b(-1).g);
        assertEquals("b.mp4", cursor.b(-4).g);
        assertEquals("song.mp3", cursor.b.m.get(0).g);
        assertFalse(cursor.d());

        new tx.Reload(cursor, Uri.parse("file:///pics/b.mp4")).a(folder("b.mp4", "d.jpg"), ts.b);
        assertEquals(2, cursor.a());
        assertEquals("b.mp4", cursor.b().g);
        assertNull(cursor.b);
        assertNull(tx.a(null, null, folder("sub", "song.mp3"), null, 0));
    }

    @Test
    public void anUnknownAnimationStyleIsSlide() {
        assertSame(AnimationStyle.HSPACE, AnimationStyle.fromName("HSPACE"));
        assertSame(AnimationStyle.SLIDE, AnimationStyle.fromName(null));
        assertSame(AnimationStyle.SLIDE, AnimationStyle.fromName("SPIN"));
    }
}
