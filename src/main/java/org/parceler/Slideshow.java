/*
 * Applies the player settings to a viewer, then plays every media item of a collection and of all
 * its sub-folders in that viewer. start runs a Walk in the background, which lists each sub-folder
 * in turn and gathers every non-folder item into one flat MediaFolder. When the Walk finishes,
 * show optionally shuffles that list, hands an iterator over it to the viewer and turns on
 * auto-advance. Listener.onEmpty is called when nothing can be shown, and stop cancels the Walk
 * and closes the viewer.
 */
package org.parceler;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Window;
import android.view.WindowManager;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.views.MediaViewer;
import com.alsarix.MediaBrowser.views.MetaDataViewer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Runs a slideshow of the media of a collection and all its sub-folders in a viewer, with the
 * player settings, and shows each image's metadata when a MetaDataViewer is given
 */
public class Slideshow {
    /** Told when the collection has nothing to show */
    public interface Listener {
        void onEmpty();
    }

    private final Context host;
    private final MediaViewer viewer;
    private final boolean random;
    private final MetaDataViewer metaDataViewer;
    private final SignInHost handler;
    private final Listener listener;
    private Walk walk;

    public Slideshow(Context host, Window window, MediaViewer viewer, boolean random, MetaDataViewer metaDataViewer,
              SharedPreferences settings, SignInHost handler, Listener listener) {
        this.host = host;
        this.viewer = viewer;
        this.random = random;
        this.metaDataViewer = metaDataViewer;
        this.handler = handler;
        this.listener = listener;
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The setting is stored as a string and parsed here, 4000 when unset; a value that isn't a
        // number makes parseInt throw NumberFormatException.
        viewer.setAnimationDelay(Integer.parseInt(settings.getString("animation_speed", "4000")));
        viewer.setAnimationStyle(MediaViewer.AnimationStyle.fromName(settings.getString("animation_style", MediaViewer.randomStyleLabel)));
        viewer.setBorderStyle(settings.getString("picture_frame_style2", ImageStyle.DEFAULT_FRAME));
        viewer.setEffectStyle(settings.getString("image_effect_style", ImageStyle.DEFAULT_EFFECT));
        viewer.setVideoPlayer(VideoPlayerType.fromSetting(settings.getString("video_player", null)), settings.getBoolean("mute_video", false));
    }

    /** Starts the slideshow of the collection: its sub-folders are listed first, in the background */
    public void start(MediaFolder collection) {
        walk = new Walk(collection, this);
        MediaBrowserApp.startTask(walk, null);
    }

    private void show(MediaFolder collection) {
        // The Walk has already flattened every sub-folder into these children, so the shuffle
        // mixes items from all folders, not just the top level.
        if (random)
            Collections.shuffle(collection.children);
        // A null iterator means nothing to show, so the viewer is never started in that case.
        MediaItemIterator iterator = MediaItemIterator.create(host, null, collection, null, 0);
        if (iterator == null) {
            listener.onEmpty();
            return;
        }
        // A host that isn't an Activity is passed to the viewer as null.
        viewer.start(host instanceof Activity ? (Activity) host : null, handler, null);
        viewer.setImageViewerEvent(new MediaViewer.ImageViewerListener() {
            @Override
            public void onNoImages() {
                listener.onEmpty();
            }

            @Override
            public void onImageShown(MediaItem image, LoadedImage imageProps) {
                if (metaDataViewer != null)
                    metaDataViewer.bindMetaData(imageProps);
            }

            @Override
            public MediaItemIterator getPreviousIterator() {
                return null;
            }

            @Override
            public MediaItemIterator getNextIterator() {
                return null;
            }
        });
        // The iterator must be set before showAt(0), and auto-advance is turned on only once the
        // first item is requested.
        viewer.setMediaItemIterator(iterator);
        viewer.showAt(0, true);
        viewer.setAutoAdvanceMode(true);
    }

    /** Pauses the slideshow */
    public void pause() {
        viewer.setAutoAdvanceMode(false);
    }

    /** Goes on with the paused slideshow */
    public void resume() {
        viewer.setAutoAdvanceMode(true);
    }

    /** Stops the slideshow */
    public void stop() {
        // Cancelling stops the Walk from listing further sub-folders; items it has already
        // gathered stay gathered.
        walk.cancel();
        viewer.setImageViewerEvent(null);
        viewer.close();
    }

    /** Lists the sub-folders of a collection, all the way down, and gathers their items */
    private static final class Walk extends BackgroundTask {
        private final MediaFolder root;

        Walk(MediaFolder root, Slideshow slideshow) {
            super(root.uri, slideshow);
            this.root = root;
        }

        @Override
        public Object doInBackground(Object[] params) {
            // Gathering into a new folder with the root's source, uri, title and timestamp leaves
            // the root's own children unchanged.
            MediaFolder all = new MediaFolder(root.source, root.uri, root.title, root.timestamp);
            gather(root, all);
            return all;
        }

        private void gather(MediaFolder folder, MediaFolder all) {
            // Loops over a copy of the list, so changes made elsewhere to folder.children during
            // the walk don't disturb the loop.
            for (MediaItem item : new ArrayList<>(folder.children)) {
                if (!item.isFolder()) {
                    all.addChild(item);
                } else if (!isCancelled()) {
                    try {
                        // Recursion goes one level per folder depth; a folder whose listing throws
                        // IOException is logged and skipped, and the walk goes on.
                        gather(item.source.listChildren(this, item.uri, LoadRequest.DEFAULT, false), all);
                    } catch (IOException e) {
                        MediaBrowserApp.logException(e);
                    }
                }
            }
        }

        @Override
        public void onFinished(Object listener, Object result, Throwable error) {
            ((Slideshow) listener).show((MediaFolder) result);
        }
    }
}
