/*
 * Plays an animated image inside the frame and effect of ImagePlayerView, using whatever object
 * the LoadedImage gives as its animation. A Drawable is started and stopped through Animatable and
 * redraws this view through its callback; a Movie has no state of its own and is stepped by the
 * clock on every draw. Anything else falls back to the static bitmap.
 */
package org.parceler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.alsarix.MediaBrowser.views.ImagePlayerView;
import com.alsarix.MediaBrowser.views.MediaViewer;

/**
 * The player of animated images (GIF, WebP): an AnimatedImageDrawable or a Movie
 */
public class AnimatedImagePlayer extends ImagePlayerView {
    private Object animation;

    public AnimatedImagePlayer(Context context) {
        // No surface size is given for this player.
        super(context, null);
    }

    @Override
    public void show(MediaViewer viewer, MediaItem item, LoadedImage image, AdvanceListener listener) throws Exception {
        // Runs first so the frame, colour filter and listener are in place before the animation is
        // swapped.
        super.show(viewer, item, image, listener);
        // Stops the previous animation before the reference is replaced, since it could not be
        // stopped afterwards.
        stop();
        animation = image.getAnimation();
        // Routes the drawable's invalidations to this view; verifyDrawable() must accept it for
        // them to take effect.
        if (animation instanceof Drawable)
            ((Drawable) animation).setCallback(this);
    }

    @Override
    public void start(BackgroundMusic backgroundMusic, long delay, boolean singleItem) {
        super.start(backgroundMusic, delay, singleItem);
        if (animation instanceof Animatable)
            ((Animatable) animation).start();
        invalidate();
    }

    @Override
    public void runCommand(int command, DoneListener done) {
        // RESET stops the animation too; the superclass then cancels the advance.
        if (command == RELEASE || command == RESET)
            stop();
        super.runCommand(command, done);
    }

    private void stop() {
        if (animation instanceof Animatable)
            ((Animatable) animation).stop();
    }

    /** @return whether the animation plays */
    public boolean isAnimating() {
        // A Movie counts as playing whenever one is set, because onDraw() drives it.
        return animation instanceof Animatable ? ((Animatable) animation).isRunning() : animation instanceof Movie;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == animation || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (animation instanceof Drawable) {
            Drawable drawable = (Drawable) animation;
            Rect place = fit(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawFrame(canvas, place);
            drawable.setBounds(place);
            drawable.draw(canvas);
        } else if (animation instanceof Movie) {
            Movie movie = (Movie) animation;
            Rect place = fit(movie.width(), movie.height());
            drawFrame(canvas, place);
            // Picks the frame from the clock, e.g. duration 1200 ms at uptime 5000 ms gives time
            // 200; a zero duration shows the first frame.
            movie.setTime(movie.duration() > 0 ? (int) (SystemClock.uptimeMillis() % movie.duration()) : 0);
            canvas.save();
            canvas.translate(place.left, place.top);
            // Scales the movie's own size to the fitted place; the translate before it moves the
            // origin there.
            canvas.scale(place.width() / (float) movie.width(), place.height() / (float) movie.height());
            movie.draw(canvas, 0, 0, paint);
            canvas.restore();
            // Asks for another draw on the next frame, which keeps the movie running while it is
            // shown.
            postInvalidateOnAnimation();
        } else {
            // Neither kind of animation: the retained bitmap is drawn as a still image.
            super.onDraw(canvas);
        }
    }
}
