package org.parceler;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * The display
 */
public final class DisplayInfo {
    /** @return the size of the display in pixels */
    public static Point getSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }

    /** A display mode */
    public static final class DisplayMode {
        private final Point size;
        /** Refresh rate in Hz */
        public final float refreshRate;

        public DisplayMode(Point size, float refreshRate) {
            this.size = size;
            this.refreshRate = refreshRate;
        }

        /** @return the size in pixels */
        public Point getSize() {
            return size;
        }
    }
}
