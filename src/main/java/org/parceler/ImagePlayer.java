/*
 * Player of still images that hands the context and surface size to ImagePlayerView and adds
 * nothing else.
 */
package org.parceler;

import android.content.Context;
import android.graphics.Point;

import com.alsarix.MediaBrowser.views.ImagePlayerView;

/**
 * The player of still images
 */
public class ImagePlayer extends ImagePlayerView {
    public ImagePlayer(Context context, Point surfaceSize, long frameDelay, boolean isDayDream) {
        super(context, surfaceSize);
    }
}
