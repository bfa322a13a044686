package org.parceler;

import android.content.Context;
import android.graphics.Point;
import android.widget.TextView;

import com.alsarix.MediaBrowser.views.MediaViewer;

/**
 * A message in place of a player; in a slideshow it asks to advance after the delay
 */
public class vp extends TextView implements vm {
    private b listener;
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            if (listener != null)
                listener.a();
        }
    };

    public vp(Context context) {
        super(context);
    }

    @Override
    public boolean a() {
        return false;
    }

    @Override
    public boolean a(Point surfaceSize) {
        return true;
    }

    @Override
    public void a(int command, a done) {
        removeCallbacks(advance);
        if (done != null)
            done.a();
    }

    @Override
    public void a(MediaViewer viewer, MediaItem item, LoadedImage image, b listener) {
        this.listener = listener;
    }

    @Override
    public void a(xj backgroundMusic, long delay, boolean singleItem) {
        if (delay >= 0 && !singleItem)
            postDelayed(advance, delay);
    }
}
