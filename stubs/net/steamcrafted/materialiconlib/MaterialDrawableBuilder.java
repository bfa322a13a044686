/*
 * Stand-in for material-icon-lib's MaterialDrawableBuilder (no registry serves the library).
 * Only the members that the app calls; each icon is a plain solid shape, not the icon font.
 */
package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

public class MaterialDrawableBuilder {

    /** The icons that the app uses */
    public enum IconValue {
        PLAY, PAUSE, FLASH, FLASH_OFF, CAMERA, IMAGE_FILTER_TILT_SHIFT, CAMERA_IRIS, CONTRAST_BOX,
        BORDER_OUTSIDE, ULTRA_HIGH_DEFINITION
    }

    private final Context context;
    private IconValue icon;
    private int color = Color.BLACK;
    private int sizePx;

    private MaterialDrawableBuilder(Context context) {
        this.context = context;
        setSizeDp(24);
    }

    public static MaterialDrawableBuilder with(Context context) {
        return new MaterialDrawableBuilder(context);
    }

    public MaterialDrawableBuilder setIcon(IconValue icon) {
        this.icon = icon;
        return this;
    }

    public MaterialDrawableBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public MaterialDrawableBuilder setSizeDp(int size) {
        sizePx = Math.round(size * context.getResources().getDisplayMetrics().density);
        return this;
    }

    /** PLAY is a triangle, PAUSE a square, the other icons a circle */
    public Drawable build() {
        Shape shape;
        if (icon == IconValue.PLAY) {
            Path triangle = new Path();
            triangle.moveTo(0, 0);
            triangle.lineTo(1, 0.5f);
            triangle.lineTo(0, 1);
            triangle.close();
            shape = new PathShape(triangle, 1, 1);
        } else {
            shape = icon == IconValue.PAUSE ? new RectShape() : new OvalShape();
        }
        ShapeDrawable drawable = new ShapeDrawable(shape);
        drawable.getPaint().setColor(color);
        drawable.setIntrinsicWidth(sizePx);
        drawable.setIntrinsicHeight(sizePx);
        drawable.setBounds(0, 0, sizePx, sizePx);
        return drawable;
    }
}
