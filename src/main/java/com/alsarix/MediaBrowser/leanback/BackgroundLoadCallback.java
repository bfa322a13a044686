/*
 * Turns a loaded image into the blurred, tinted background of a LeanbackActivity. The image is
 * cropped and scaled to the stored size, copied, blurred and given a theme-dependent color filter,
 * then set on the activity's BackgroundManager. When no image arrives or memory runs out, the
 * activity's current backgroundDrawable is set instead. Finally it clears the activity's
 * backgroundLoader reference.
 */
package com.alsarix.MediaBrowser.leanback;

import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.util.BitmapLoaderAsyncTask;

import androidx.leanback.app.BackgroundManager;

import org.parceler.LoadedImage;
import org.parceler.BitmapUtils;

public final class BackgroundLoadCallback implements BitmapLoaderAsyncTask.Callback {
    final LeanbackActivity activity;
    final Point size;

    public BackgroundLoadCallback(LeanbackActivity activity, Point size) {
        this.activity = activity;
        this.size = size;
    }

    @Override
    public final void onLoadComplete(BitmapLoaderAsyncTask task, LoadedImage image, Exception error) {
        // Activity already destroyed
        BackgroundManager bh = activity.backgroundHelper;
        // LeanbackActivity.onDestroy sets backgroundHelper to null, so a callback arriving after
        // that stops here.
        if (bh == null) return;

        Drawable backgroundDrawable = activity.backgroundDrawable;
        if (image != null) {
            try {
                // The source bitmap stays in the image cache, so the blur works on a copy.
                Bitmap scaledBitmap = ThumbnailUtils.extractThumbnail(image.getBitmap(), size.x, size.y).copy(Bitmap.Config.ARGB_8888, true);
                BitmapUtils.blur(scaledBitmap, 25);
                backgroundDrawable = new BitmapDrawable(activity.getResources(), scaledBitmap);
                if (MediaBrowserApp.isLightTheme()) {
                    backgroundDrawable.setColorFilter(new LightingColorFilter(0x707070, 0xBBBBBB));
                } else {
                    // LightingColorFilter multiplies each channel by mul/255 and then adds the add
                    // value. In the dark theme a white channel becomes 255*0x40/255 = 64,
                    // darkening the image.
                    backgroundDrawable.setColorFilter(new LightingColorFilter(0xFF404040, 0));
                }
            } catch (OutOfMemoryError e) {
                MediaBrowserApp.recoverMemory(50);
                MediaBrowserApp.logException(e);
            }
        }

        // Update background image
        if (bh.getDrawable() != backgroundDrawable) {
            // The drawable is only set when it differs from the current one.
            bh.setDrawable(backgroundDrawable);
        }

        activity.backgroundLoader = null;
    }
}
