package com.alsarix.MediaBrowser;

import android.preference.PreferenceManager;
import android.service.dreams.DreamService;
import android.view.LayoutInflater;

import com.alsarix.MediaBrowser.views.MediaViewer;

import org.parceler.Slideshow;
import org.parceler.wq;

/**
 * The screensaver: a random slideshow of the folders in the daydream folder. The viewer draws for
 * it (MediaViewer checks for it).
 */
public class DayDream extends DreamService implements Slideshow.Listener {
    private Slideshow slideshow;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setFullscreen(true);
        // Inflated here, so that the viewer draws for the daydream
        setContentView(LayoutInflater.from(this).cloneInContext(this).inflate(R.layout.activity_random_media_viewer, null));
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        slideshow = new Slideshow(this, getWindow(), (MediaViewer) findViewById(R.id.imageViewer), true, null,
                PreferenceManager.getDefaultSharedPreferences(this), null, this);
        slideshow.start(wq.getInstance().getDaydreamFolder());
    }

    @Override
    public void onDreamingStopped() {
        slideshow.stop();
        slideshow = null;
        super.onDreamingStopped();
    }

    /** The daydream folder holds no images: the dream ends */
    @Override
    public void onEmpty() {
        finish();
    }
}
