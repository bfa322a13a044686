package org.parceler;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.ExifTags;
import com.alsarix.MediaBrowser.core.MediaSourceBase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A media source: lists collections and streams their media
 */
public abstract class MediaSource extends MediaSourceBase {
    /** Sort styles, indexes into the string-array sort_styles */
    public static final int SORT_NAME = 0, SORT_NAME_DESC = 1, SORT_DATE = 2, SORT_DATE_DESC = 3;

    /** The current sort style */
    public int sortStyle;
    /** The preference key of the sort style */
    public String sortKey;
    /** The sort styles that the source offers */
    public int[] sortStyles = {SORT_NAME, SORT_NAME_DESC, SORT_DATE, SORT_DATE_DESC};
    /** Told when the content changes */
    protected ChangeListener listener;

    /** Receives content changes */
    public interface ChangeListener {
        void onChanged();
    }

    protected MediaSource(String sortKey) {
        this.sortKey = sortKey;
        sortStyle = PreferenceManager.getDefaultSharedPreferences(MediaBrowserApp.getAppContext()).getInt(sortKey, SORT_NAME);
    }

    /** @return the name of the source */
    public abstract String getName(Context context);

    /** @return the source's icon, or null */
    public Drawable getIcon() {
        return null;
    }

    /** @return the names of the sort styles, by index */
    public String[] getSortStyleNames() {
        return MediaBrowserApp.getAppContext().getResources().getStringArray(R.array.sort_styles);
    }

    /** @return the settings of the bookmark with this Uri, shown as its properties, or null */
    public Bundle getSettings(Uri uri) {
        return null;
    }

    /** @return whether the source is unlocked (purchased) */
    public boolean c() {
        return MediaBrowserApp.isFullVersion;
    }

    /** @return the product that unlocks the source */
    public String e() {
        return getClass().getSimpleName();
    }

    /** Releases the source */
    public void release() {
        detach();
    }

    /** Stops telling the listener about changes */
    public void detach() {
        listener = null;
    }

    /** Tells the listener about changes of the collection */
    public void attach(Uri uri, ChangeListener listener) {
        this.listener = listener;
    }

    /** Starts loading the children of a collection */
    public FolderLoader load(Activity host, Uri uri, LoadRequest request, CollectionLoader.Listener callback) {
        return new FolderLoader(this, uri, request, host, callback);
    }

    /** @return whether the source is connected */
    public boolean isConnected() {
        return true;
    }

    /** Connects the source; @return whether this call connected it and must unlock() it */
    public boolean lock(BackgroundTask task, Uri uri, int mode) {
        return false;
    }

    /** Releases what lock() took */
    public void unlock() {
    }

    /** @return whether a load that failed with the error may be tried again */
    public boolean canRetry(Uri uri, IOException e) {
        return false;
    }

    /** @return whether scanning children for a folder's thumbnail is too costly */
    public boolean isSlow() {
        return false;
    }

    /** Keeps the metadata of a loaded item */
    public void keepMetadata(MediaItem item, int flags, ExifTags tags) {
    }

    /** Lists the children of a collection */
    public abstract MediaFolder listChildren(BackgroundTask task, Uri uri, LoadRequest request, boolean refresh) throws IOException;

    /** Opens the content of an item, or a picture of it no larger than maxSize */
    public abstract InputStream openStream(BackgroundTask task, MediaItem item, int maxSize, int flags) throws IOException;

    /**
     * Sorts the items by the current sort style, folders first, or shuffles them for the random
     * order (257)
     */
    protected final void sortItems(List<MediaItem> items, LoadRequest request) {
        if (request.order == 257) {
            Collections.shuffle(items);
            return;
        }
        final int style = sortStyle;
        Collections.sort(items, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem a, MediaItem b) {
                if (a.isFolder() != b.isFolder())
                    return a.isFolder() ? -1 : 1;
                int result;
                if (style == SORT_DATE || style == SORT_DATE_DESC)
                    result = Long.compare(a.timestamp, b.timestamp);
                else
                    result = String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a.title), String.valueOf(b.title));
                return (style == SORT_NAME_DESC || style == SORT_DATE_DESC) ? -result : result;
            }
        });
    }
}
