package org.parceler;

import android.content.Context;

import com.alsarix.MediaBrowser.views.ImagePlayerView;

/**
 * The player of the images that the loader prepares for the display (DisplayImage)
 */
public class DisplayImagePlayer extends ImagePlayerView {
    public DisplayImagePlayer(Context context) {
        super(context, null);
    }
}
