/*
 * Holds a decoded bitmap with its EXIF tags, turning or mirroring it upright by its EXIF
 * orientation before it reaches LoadedImage when asked. The bitmap is transformed with a matrix,
 * and the source is recycled once a new bitmap replaces it.
 */
package org.parceler;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.alsarix.MediaBrowser.core.ExifTags;

/**
 * A loaded image with its EXIF data, turned upright by its EXIF orientation
 */
public class ExifImage extends LoadedImage {
    public final ExifTags exifTags;

    public ExifImage(Bitmap bitmap, int orientation, boolean applyOrientation, ExifTags exifTags, MediaItem item) {
        // The orientation must be applied inside the super call, because LoadedImage receives the
        // bitmap there; with applyOrientation false the bitmap stays as decoded.
        super(applyOrientation ? orient(bitmap, orientation) : bitmap, item);
        this.exifTags = exifTags;
    }

    /** Turns the bitmap by an EXIF orientation (1..8) */
    private static Bitmap orient(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        // Orientations 5 and 7 rotate and then mirror horizontally, 2 and 4 only mirror, and 1 or
        // any value outside 2..8 returns the input bitmap untouched.
        switch (orientation) {
            case 2: matrix.setScale(-1, 1); break;
            case 3: matrix.setRotate(180); break;
            case 4: matrix.setScale(1, -1); break;
            case 5: matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case 6: matrix.setRotate(90); break;
            case 7: matrix.setRotate(270); matrix.postScale(-1, 1); break;
            case 8: matrix.setRotate(270); break;
            default: return bitmap;
        }
        // The result takes the transformed bounds, so a 4000x3000 bitmap with orientation 6 comes
        // back as 3000x4000; filtering smooths the resampling.
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap may hand back the source itself, so only a distinct source is recycled.
        if (result != bitmap)
            bitmap.recycle();
        return result;
    }
}
