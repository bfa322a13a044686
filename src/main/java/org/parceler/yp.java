package org.parceler;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * The display
 */
public final class yp {
    /** @return the size of the display in pixels */
    public static Point b(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }

    /** A display mode */
    public static final class a {
        private final Point size;
        /** Refresh rate in Hz */
        public final float d;

        public a(Point size, float refreshRate) {
            this.size = size;
            this.d = refreshRate;
        }

        /** @return the size in pixels */
        public Point a() {
            return size;
        }
    }
}
