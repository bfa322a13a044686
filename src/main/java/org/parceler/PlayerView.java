package org.parceler;

import com.alsarix.MediaBrowser.views.MediaViewer;

/**
 * A player in the viewer: a view that shows one item
 */
public interface PlayerView {
    /** Hide (1; the listener is told when done), reset as hidden (2), release (3), fully shown (4) */
    int HIDE = 1, RESET = 2, RELEASE = 3, SHOWN = 4;

    /** @return whether the playback has finished */
    boolean isFinished();

    /** @return whether the player still fits the surface size */
    boolean fits(android.graphics.Point surfaceSize);

    /** Runs a command (HIDE, RESET, RELEASE, SHOWN) */
    void runCommand(int command, DoneListener done);

    /** Shows the item; the listener is asked to advance */
    void show(MediaViewer viewer, MediaItem item, LoadedImage image, AdvanceListener listener) throws Exception;

    /** Starts the display; after delay ms (-1: never) it asks to advance, unless it is the only item */
    void start(BackgroundMusic backgroundMusic, long delay, boolean singleItem);

    /** Told when a command is done */
    interface DoneListener {
        void onDone();
    }

    /** Asked to advance to the next item */
    interface AdvanceListener {
        void onAdvance();
    }

    /** A player that plays and pauses */
    interface Playable {
        boolean isPlaying();

        void setPlaying(boolean play);
    }

    /** A player that seeks */
    interface Seekable extends Playable {
        int getDuration();

        int getCurrentPosition();

        int getBufferPercentage();

        void seekTo(int position);
    }

    /** A player that zooms and pans */
    interface Zoomable {
        void zoom(float scale, boolean flingLeft, boolean flingRight);

        void pan(int dx, int dy);

        void invokeSelection();

        boolean isActionActive();
    }
}
