package org.parceler;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.Window;
import android.view.WindowManager;

import com.alsarix.MediaBrowser.views.MediaViewer;
import com.alsarix.MediaBrowser.views.MetaDataViewer;

import java.util.Collections;

/**
 * Runs a slideshow of a collection in a viewer, with the player settings, and shows each image's
 * metadata when a MetaDataViewer is given
 */
public class tl {
    /** Told when the collection has nothing to show */
    public interface a {
        void a();
    }

    private final Activity host;
    private final MediaViewer viewer;
    private final boolean random;
    private final MetaDataViewer metaDataViewer;
    private final um handler;
    private final a listener;

    public tl(Activity host, Window window, MediaViewer viewer, boolean random, MetaDataViewer metaDataViewer,
              SharedPreferences settings, um handler, a listener) {
        this.host = host;
        this.viewer = viewer;
        this.random = random;
        this.metaDataViewer = metaDataViewer;
        this.handler = handler;
        this.listener = listener;
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        viewer.setAnimationDelay(Integer.parseInt(settings.getString("animation_speed", "4000")));
        viewer.setAnimationStyle(MediaViewer.AnimationStyle.fromName(settings.getString("animation_style", MediaViewer.randomStyleLabel)));
        viewer.setBorderStyle(settings.getString("picture_frame_style2", vu.c));
        viewer.setEffectStyle(settings.getString("image_effect_style", vu.d));
        viewer.setVideoPlayer(ue.a(settings.getString("video_player", null)), settings.getBoolean("mute_video", false));
    }

    /** Starts the slideshow of the collection */
    public void a(ty collection) {
        if (random)
            Collections.shuffle(collection.m);
        tx iterator = tx.a(host, null, collection, null, 0);
        if (iterator == null) {
            listener.a();
            return;
        }
        viewer.start(host, handler, null);
        viewer.setImageViewerEvent(new MediaViewer.ImageViewerListener() {
            @Override
            public void onNoImages() {
                listener.a();
            }

            @Override
            public void onImageShown(tw image, tt imageProps) {
                if (metaDataViewer != null)
                    metaDataViewer.bindMetaData(imageProps);
            }

            @Override
            public tx getPreviousIterator() {
                return null;
            }

            @Override
            public tx getNextIterator() {
                return null;
            }
        });
        viewer.setMediaItemIterator(iterator);
        viewer.showAt(0, true);
        viewer.setAutoAdvanceMode(true);
    }

    /** Pauses the slideshow */
    public void a() {
        viewer.setAutoAdvanceMode(false);
    }

    /** Stops the slideshow */
    public void b() {
        viewer.setImageViewerEvent(null);
        viewer.close();
    }
}
