/*
 * A text view that stands in for a player. It never reports itself finished and fits any surface.
 * In a slideshow it posts one delayed advance, which runCommand cancels.
 */
package org.parceler;

import android.content.Context;
import android.graphics.Point;
import android.widget.TextView;

import com.alsarix.MediaBrowser.views.MediaViewer;

/**
 * A message in place of a player; in a slideshow it asks to advance after the delay
 */
public class MessagePlayer extends TextView implements PlayerView {
    private AdvanceListener listener;
    /**
     * The listener is read when the runnable fires, so an advance posted before show() reaches
     * whichever listener is set by then.
     */
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            if (listener != null)
                listener.onAdvance();
        }
    };

    public MessagePlayer(Context context) {
        super(context);
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public boolean fits(Point surfaceSize) {
        return true;
    }

    @Override
    public void runCommand(int command, DoneListener done) {
        removeCallbacks(advance);
        if (done != null)
            done.onDone();
    }

    @Override
    public void show(MediaViewer viewer, MediaItem item, LoadedImage image, AdvanceListener listener) {
        this.listener = listener;
    }

    @Override
    public void start(BackgroundMusic backgroundMusic, long delay, boolean singleItem) {
        // A negative delay or a single-item show posts nothing, so the message stays until a
        // command arrives.
        if (delay >= 0 && !singleItem)
            postDelayed(advance, delay);
    }
}
