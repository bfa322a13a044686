package org.parceler;

import com.alsarix.MediaBrowser.views.MediaViewer;

/**
 * A player in the viewer: a view that shows one item
 */
public interface vm {
    /** Hide (1; the listener is told when done), reset as hidden (2), release (3), fully shown (4) */
    int HIDE = 1, RESET = 2, RELEASE = 3, SHOWN = 4;

    /** @return whether the playback has finished */
    boolean a();

    /** @return whether the player still fits the surface size */
    boolean a(android.graphics.Point surfaceSize);

    /** Runs a command (HIDE, RESET, RELEASE, SHOWN) */
    void a(int command, a done);

    /** Shows the item; the listener is asked to advance */
    void a(MediaViewer viewer, MediaItem item, LoadedImage image, b listener) throws Exception;

    /** Starts the display; after delay ms (-1: never) it asks to advance, unless it is the only item */
    void a(xj backgroundMusic, long delay, boolean singleItem);

    /** Told when a command is done */
    interface a {
        void a();
    }

    /** Asked to advance to the next item */
    interface b {
        void a();
    }

    /** A player that plays and pauses */
    interface c {
        boolean c();

        void a(boolean play);
    }

    /** A player that seeks */
    interface d extends c {
        int getDuration();

        int getCurrentPosition();

        int getBufferPercentage();

        void a(int position);
    }

    /** A player that zooms and pans */
    interface e {
        void a(float scale, boolean flingLeft, boolean flingRight);

        void a(int dx, int dy);

        void b();

        boolean c();
    }
}
