/*
 * A Drawable that fills its bounds with a rounded box in the theme's badge or alert colour and
 * centres white text on it, with all sizes taken from the bounds height.
 */
package org.parceler;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A badge on a grid cell: a word on a rounded box
 */
public class Badge extends Drawable {
    /** Colours of a badge and of an alert badge, from the theme */
    public static int color, alertColor;

    private final String text;
    private final boolean alert;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Badge(String text, boolean alert) {
        this.text = text;
        this.alert = alert;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Colours are static and read on each draw, so a theme change reaches existing badges.
        paint.setColor(alert ? alertColor : color);
        // Example: bounds 24 px high give radius 6, text size 12, and a baseline 4 px below the
        // centre.
        float radius = bounds.height() / 4f;
        canvas.drawRoundRect(new RectF(bounds), radius, radius, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(bounds.height() / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        // The baseline goes below the centre so the text, which stands above its baseline, looks
        // vertically centred.
        canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() + bounds.height() / 6f, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
