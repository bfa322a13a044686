/*
 * Draws one bitmap scaled to fit and centred in a black view, with an optional frame and a grey or
 * sepia colour effect, and posts an advance to the listener after the slideshow delay. show()
 * retains the LoadedImage and takes its frame and effect from the viewer; start() schedules the
 * advance; runCommand() cancels it, and RELEASE also drops the image and listener. fit() and
 * drawFrame() use the same margin so the frame fills the gap around the image. Subclasses reuse
 * both helpers and the shared paint.
 */
package com.alsarix.MediaBrowser.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import org.parceler.LoadedImage;
import org.parceler.MediaItem;
import org.parceler.PlayerView;
import org.parceler.ImageStyle;
import org.parceler.BackgroundMusic;

/**
 * The base of the players that show an image: draws it centred in the view with the viewer's
 * frame and colour effect, and asks to advance after the slideshow's delay.
 */
public abstract class ImagePlayerView extends View implements PlayerView {
    /**
     * Protected so that subclasses draw with it and get the colour filter that show() sets.
     */
    protected final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint();
    /**
     * Compared in fits(); it is fixed when the view is built.
     */
    private final Point surfaceSize;
    private LoadedImage image;
    protected Bitmap bitmap;
    /**
     * Starts as NONE, so fit() uses no margin until show() sets a frame.
     */
    private ImageStyle.Frame frame = ImageStyle.Frame.NONE;
    private AdvanceListener listener;
    /**
     * The one runnable that start() posts and that start() and runCommand() remove, so at most one
     * advance is pending.
     */
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            if (listener != null)
                listener.onAdvance();
        }
    };

    protected ImagePlayerView(Context context, Point surfaceSize) {
        super(context);
        this.surfaceSize = surfaceSize;
        setBackgroundColor(Color.BLACK);
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public boolean fits(Point surfaceSize) {
        return surfaceSize.equals(this.surfaceSize);
    }

    @Override
    public void runCommand(int command, DoneListener done) {
        // Every command cancels the pending advance, not only RELEASE.
        removeCallbacks(advance);
        if (command == RELEASE) {
            setImage(null);
            listener = null;
        }
        // The done listener is called at once, on the caller's thread.
        if (done != null)
            done.onDone();
    }

    @Override
    public void show(MediaViewer viewer, MediaItem item, LoadedImage image, AdvanceListener listener) throws Exception {
        setImage(image);
        this.listener = listener;
        frame = viewer.getBorderStyle();
        ColorMatrix matrix = new ColorMatrix();
        ImageStyle.Effect effect = viewer.getEffectStyle();
        // Any effect but NONE first turns the image grey.
        if (effect != ImageStyle.Effect.NONE)
            matrix.setSaturation(0);
        // For sepia the grey result then gets fixed offsets: red +40, green +20, blue -20.
        if (effect == ImageStyle.Effect.SEPIA)
            matrix.postConcat(new ColorMatrix(new float[]{1, 0, 0, 0, 40, 0, 1, 0, 0, 20, 0, 0, 1, 0, -20, 0, 0, 0, 1, 0}));
        paint.setColorFilter(effect == ImageStyle.Effect.NONE ? null : new ColorMatrixColorFilter(matrix));
        invalidate();
    }

    @Override
    public void start(BackgroundMusic backgroundMusic, long delay, boolean singleItem) {
        removeCallbacks(advance);
        // A negative delay or a single item means no automatic advance.
        if (delay >= 0 && !singleItem)
            postDelayed(advance, delay);
    }

    /**
     * The new image is retained before the old one is released, so showing the same image again
     * never lets its count fall to zero in between.
     */
    private void setImage(LoadedImage newImage) {
        if (newImage != null)
            newImage.retain();
        if (image != null)
            image.release();
        image = newImage;
        bitmap = newImage == null ? null : newImage.getBitmap();
    }

    /** @return where an image of the size goes: as large as fits inside the frame, centred */
    protected final Rect fit(int width, int height) {
        // One fortieth of the shorter side, e.g. 27 px in a 1080 × 1920 view.
        int margin = frame == ImageStyle.Frame.NONE ? 0 : Math.min(getWidth(), getHeight()) / 40;
        // Example: a 4000 × 3000 image in 1080 × 1920 with margin 27 gives scale min(1026/4000,
        // 1866/3000) = 0.2565, so 1026 × 770 at left 27, top 575; small images are scaled up.
        float scale = Math.min((getWidth() - 2f * margin) / width, (getHeight() - 2f * margin) / height);
        int w = Math.round(width * scale), h = Math.round(height * scale);
        int left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    /** Draws the frame round the image's place */
    protected final void drawFrame(Canvas canvas, Rect place) {
        if (frame == ImageStyle.Frame.NONE)
            return;
        // Same margin formula as fit(), so the frame exactly fills the space fit() left.
        int margin = Math.min(getWidth(), getHeight()) / 40;
        // Any frame other than WHITE or BLACK, such as SHADOW, is half-transparent black.
        framePaint.setColor(frame == ImageStyle.Frame.WHITE ? Color.WHITE : frame == ImageStyle.Frame.BLACK ? Color.BLACK : 0x80000000);
        Rect outer = new Rect(place);
        outer.inset(-margin, -margin);
        // The shadow is shifted down and right by the margin so it shows past the image's bottom
        // and right edges only.
        if (frame == ImageStyle.Frame.SHADOW)
            outer.offset(margin, margin);
        canvas.drawRect(outer, framePaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A recycled bitmap cannot be drawn; nothing is drawn before show() either.
        if (bitmap == null || bitmap.isRecycled())
            return;
        Rect place = fit(bitmap.getWidth(), bitmap.getHeight());
        drawFrame(canvas, place);
        canvas.drawBitmap(bitmap, null, place, paint);
    }
}
