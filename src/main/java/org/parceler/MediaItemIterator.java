package org.parceler;

import android.graphics.Point;
import android.net.Uri;
import android.os.SystemClock;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;
import com.alsarix.MediaBrowser.util.BitmapLoaderAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The viewer's cursor over the images and videos of a collection. It steps around in a circle,
 * keeps the audio items as the background-music playlist and starts the image loads.
 */
public class MediaItemIterator {
    /** Queries the collection again */
    public final Query query;
    /** The background-music playlist, or null when the collection has no audio */
    public MediaFolder playlist;
    private final List<MediaItem> items = new ArrayList<>();
    private final Map<Uri, BackgroundTask> loads = new HashMap<>();
    private int position;
    private long refreshInterval;
    private final long created = SystemClock.elapsedRealtime();

    private MediaItemIterator(MediaFolder collection, long refreshInterval) {
        this.query = new Query(collection.source, collection.uri);
        this.refreshInterval = refreshInterval;
        set(collection);
    }

    /**
     * @return a cursor over the collection that starts at the item with the Uri (else at the
     * first item), or null when it holds nothing to show
     */
    public static MediaItemIterator create(Object host, VideoPlayerType videoPlayer, MediaFolder collection, Uri start, long refreshInterval) {
        MediaItemIterator iterator = new MediaItemIterator(collection, refreshInterval);
        if (iterator.items.isEmpty())
            return null;
        if (start != null)
            iterator.moveTo(start);
        return iterator;
    }

    private void set(MediaFolder collection) {
        items.clear();
        playlist = null;
        for (MediaItem item : collection.children) {
            if (item.isImage() || item.hasAnyType(2 | 32)) {
                items.add(item);
            } else if (item.hasAnyType(4)) {
                if (playlist == null)
                    playlist = new MediaFolder(collection.source, collection.uri, collection.title, collection.timestamp);
                playlist.addChild(item);
            }
        }
        position = Math.min(position, Math.max(0, items.size() - 1));
    }

    private boolean refreshDue() {
        return refreshInterval > 0 && SystemClock.elapsedRealtime() - created >= refreshInterval;
    }

    /** @return the number of items */
    public int size() {
        return items.size();
    }

    /** @return the item at the offset from the current one, without moving */
    public MediaItem peek(int offset) {
        int size = items.size();
        return size == 0 ? null : items.get(((position + offset) % size + size) % size);
    }

    /** Sets the interval in ms after which the collection is listed again, 0 for never */
    public void setRefreshInterval(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    /** Moves to the item with the Uri, if there is one */
    public void moveTo(Uri uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                position = i;
                return;
            }
        }
    }

    /** Loads the item's image into the cache */
    public void preload(MediaItem item, Point size) {
        LoadedImage cached = MediaBrowserApp.imageCache.get(item, true);
        if (cached != null)
            cached.release();
        else if (!loads.containsKey(item.uri))
            load(item, size, 17, null);
    }

    /** Loads the item's image; @return the load */
    public BackgroundTask load(final MediaItem item, Point size, int flags, final BitmapLoaderAsyncTask.Callback callback) {
        final Uri uri = item.uri;
        BitmapLoaderAsyncTask task = new BitmapLoaderAsyncTask(item, size, flags, null, new BitmapLoaderAsyncTask.Callback() {
            @Override
            public void onLoadComplete(BitmapLoaderAsyncTask task, LoadedImage image, Exception e) {
                if (loads.get(uri) == task)
                    loads.remove(uri);
                if (callback != null)
                    callback.onLoadComplete(task, image, e);
            }
        });
        loads.put(uri, task);
        return task;
    }

    /** @return the current item */
    public MediaItem current() {
        return peek(0);
    }

    /** Moves by dx items, round the end; @return the new current item */
    public MediaItem move(int dx) {
        int size = items.size();
        if (size > 0)
            position = ((position + dx) % size + size) % size;
        return current();
    }

    /** Cancels the load of the item with the Uri */
    public void cancelLoad(Uri uri) {
        BackgroundTask load = loads.remove(uri);
        if (load != null)
            load.cancel();
    }

    /** @return whether earlier items are wanted: at the first item once the refresh is due */
    public boolean wantsEarlierItems() {
        return position == 0 && refreshDue();
    }

    /** @return whether the collection is to be listed again */
    public boolean needsRefresh() {
        return refreshDue();
    }

    /** Stops the loads */
    public void stopLoads() {
        for (BackgroundTask load : loads.values())
            load.cancel();
        loads.clear();
    }

    /** Releases the cursor */
    public void release() {
        stopLoads();
        items.clear();
    }

    /** Lists the collection of a cursor again */
    public static final class Query {
        private final MediaSource source;
        private final Uri uri;

        Query(MediaSource source, Uri uri) {
            this.source = source;
            this.uri = uri;
        }

        /** Lists the collection in the order (256 normal, 257 random); @return the load */
        public BackgroundTask load(Object host, int order, CollectionLoader.Listener callback) {
            return new FolderLoader(source, uri, new LoadRequest(true, LoadRequest.DEFAULT.types, order), host, callback);
        }
    }

    /** Takes the new listing of the collection into the cursor and selects the item again */
    public static final class Reload implements CollectionLoader.Listener {
        private final MediaItemIterator iterator;
        private final Uri selection;

        public Reload(MediaItemIterator iterator, Uri selection) {
            this.iterator = iterator;
            this.selection = selection;
        }

        @Override
        public void onLoadFailed(MediaItemNotFoundException e, LoadRequest request) {
            MediaBrowserApp.logException(e);
        }

        @Override
        public void onLoaded(MediaFolder result, LoadRequest request) {
            iterator.set(result);
            if (selection != null)
                iterator.moveTo(selection);
        }
    }
}
