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
import org.parceler.vm;
import org.parceler.vu;
import org.parceler.xj;

/**
 * The base of the players that show an image: draws it centred in the view with the viewer's
 * frame and colour effect, and asks to advance after the slideshow's delay.
 */
public abstract class ImagePlayerView extends View implements vm {
    protected final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint();
    private final Point surfaceSize;
    private LoadedImage image;
    protected Bitmap bitmap;
    private vu.a frame = vu.a.NONE;
    private b listener;
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            if (listener != null)
                listener.a();
        }
    };

    protected ImagePlayerView(Context context, Point surfaceSize) {
        super(context);
        this.surfaceSize = surfaceSize;
        setBackgroundColor(Color.BLACK);
    }

    @Override
    public boolean a() {
        return false;
    }

    @Override
    public boolean a(Point surfaceSize) {
        return surfaceSize.equals(this.surfaceSize);
    }

    @Override
    public void a(int command, a done) {
        removeCallbacks(advance);
        if (command == RELEASE) {
            setImage(null);
            listener = null;
        }
        if (done != null)
            done.a();
    }

    @Override
    public void a(MediaViewer viewer, MediaItem item, LoadedImage image, b listener) throws Exception {
        setImage(image);
        this.listener = listener;
        frame = viewer.getBorderStyle();
        ColorMatrix matrix = new ColorMatrix();
        vu.b effect = viewer.getEffectStyle();
        if (effect != vu.b.NONE)
            matrix.setSaturation(0);
        if (effect == vu.b.SEPIA)
            matrix.postConcat(new ColorMatrix(new float[]{1, 0, 0, 0, 40, 0, 1, 0, 0, 20, 0, 0, 1, 0, -20, 0, 0, 0, 1, 0}));
        paint.setColorFilter(effect == vu.b.NONE ? null : new ColorMatrixColorFilter(matrix));
        invalidate();
    }

    @Override
    public void a(xj backgroundMusic, long delay, boolean singleItem) {
        removeCallbacks(advance);
        if (delay >= 0 && !singleItem)
            postDelayed(advance, delay);
    }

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
        int margin = frame == vu.a.NONE ? 0 : Math.min(getWidth(), getHeight()) / 40;
        float scale = Math.min((getWidth() - 2f * margin) / width, (getHeight() - 2f * margin) / height);
        int w = Math.round(width * scale), h = Math.round(height * scale);
        int left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    /** Draws the frame round the image's place */
    protected final void drawFrame(Canvas canvas, Rect place) {
        if (frame == vu.a.NONE)
            return;
        int margin = Math.min(getWidth(), getHeight()) / 40;
        framePaint.setColor(frame == vu.a.WHITE ? Color.WHITE : frame == vu.a.BLACK ? Color.BLACK : 0x80000000);
        Rect outer = new Rect(place);
        outer.inset(-margin, -margin);
        if (frame == vu.a.SHADOW)
            outer.offset(margin, margin);
        canvas.drawRect(outer, framePaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled())
            return;
        Rect place = fit(bitmap.getWidth(), bitmap.getHeight());
        drawFrame(canvas, place);
        canvas.drawBitmap(bitmap, null, place, paint);
    }
}
