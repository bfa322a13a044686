/*
 * Draws the loaded bitmap scaled to cover the view, growing and sliding sideways as time passes
 * since start(), and requests new frames until the delay has elapsed. start() sets the clock, the
 * duration and the pan direction that each onDraw() then reads.
 */
package org.parceler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.views.ImagePlayerView;

/**
 * The Ken Burns player: the image fills the view and slowly zooms in (from 1 to 1.25) while it
 * pans from one side to the other, over the slideshow's delay.
 */
public class KenBurnsPlayer extends ImagePlayerView {
    private long start, duration = 10000;
    private int direction = 1;

    public KenBurnsPlayer(Context context, Point surfaceSize) {
        super(context, surfaceSize);
    }

    @Override
    public void start(BackgroundMusic backgroundMusic, long delay, boolean singleItem) {
        super.start(backgroundMusic, delay, singleItem);
        start = SystemClock.uptimeMillis();
        // A delay of zero or less keeps a 10000 ms pass, so onDraw never divides by zero.
        duration = delay > 0 ? delay : 10000;
        // A result of 1 pans one way; any other result pans the opposite way.
        direction = MediaBrowserApp.randomInt(0, 1) == 1 ? 1 : -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled())
            return;
        // Progress is the elapsed fraction of the pass, capped at 1: 5000 ms into a 10000 ms pass
        // gives 0.5. Before start() it stays 0.
        float progress = start == 0 ? 0 : Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) duration);
        // The larger ratio covers both dimensions, and the zoom adds up to a quarter: at progress
        // 0.5 the scale is 1.125 times the cover scale.
        float scale = Math.max(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight()) * (1 + progress / 4);
        int w = Math.round(bitmap.getWidth() * scale), h = Math.round(bitmap.getHeight() * scale);
        float pan = direction * (progress - 0.5f);
        // With view width 1000 and w 1250 (direction 1), left runs from -250 at progress 0 to 0 at
        // progress 1, so the overflow crosses the whole view.
        int left = Math.round((getWidth() - w) / 2f + pan * (w - getWidth())), top = (getHeight() - h) / 2;
        canvas.drawBitmap(bitmap, null, new Rect(left, top, left + w, top + h), paint);
        // Frames are requested only while the pass runs, so the final frame then stays put.
        if (start != 0 && progress < 1)
            postInvalidateOnAnimation();
    }
}
