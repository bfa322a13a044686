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
public abstract class tz extends MediaSourceBase {
    /** Sort styles, indexes into the string-array sort_styles */
    public static final int SORT_NAME = 0, SORT_NAME_DESC = 1, SORT_DATE = 2, SORT_DATE_DESC = 3;

    /** The current sort style */
    public int c;
    /** The preference key of the sort style */
    public String d;
    /** The sort styles that the source offers */
    public int[] f = {SORT_NAME, SORT_NAME_DESC, SORT_DATE, SORT_DATE_DESC};
    /** Told when the content changes */
    protected b listener;

    /** Receives content changes */
    public interface b {
        void a();
    }

    protected tz(String sortKey) {
        d = sortKey;
        c = PreferenceManager.getDefaultSharedPreferences(MediaBrowserApp.getAppContext()).getInt(sortKey, SORT_NAME);
    }

    /** @return the name of the source */
    public abstract String a(Context context);

    /** @return the source's icon, or null */
    public Drawable d() {
        return null;
    }

    /** @return the names of the sort styles, by index */
    public String[] j() {
        return MediaBrowserApp.getAppContext().getResources().getStringArray(R.array.sort_styles);
    }

    /** @return the settings of the bookmark with this Uri, shown as its properties, or null */
    public Bundle a(Uri uri) {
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
    public void a() {
        g();
    }

    /** Stops telling the listener about changes */
    public void g() {
        listener = null;
    }

    /** Tells the listener about changes of the collection */
    public void a(Uri uri, b listener) {
        this.listener = listener;
    }

    /** Starts loading the children of a collection */
    public xy a(Activity host, Uri uri, ts request, tp.a callback) {
        return new xy(this, uri, request, host, callback);
    }

    /** @return whether the source is connected */
    public boolean H() {
        return true;
    }

    /** Connects the source; @return whether this call connected it and must unlock() it */
    public boolean p(yf task, Uri uri, int mode) {
        return false;
    }

    /** Releases what p() took */
    public void unlock() {
    }

    /** @return whether a load that failed with the error may be tried again */
    public boolean F(Uri uri, IOException e) {
        return false;
    }

    /** @return whether scanning children for a folder's thumbnail is too costly */
    public boolean O() {
        return false;
    }

    /** Keeps the metadata of a loaded item */
    public void m(tw item, int flags, ExifTags tags) {
    }

    /** Lists the children of a collection */
    public abstract ty t(yf task, Uri uri, ts request, boolean refresh) throws IOException;

    /** Opens the content of an item, or a picture of it no larger than maxSize */
    public abstract InputStream J(yf task, tw item, int maxSize, int flags) throws IOException;

    /**
     * Sorts the items by the current sort style, folders first, or shuffles them for the random
     * order (257)
     */
    protected final void sortItems(List<tw> items, ts request) {
        if (request.d == 257) {
            Collections.shuffle(items);
            return;
        }
        final int style = c;
        Collections.sort(items, new Comparator<tw>() {
            @Override
            public int compare(tw a, tw b) {
                if (a.k() != b.k())
                    return a.k() ? -1 : 1;
                int result;
                if (style == SORT_DATE || style == SORT_DATE_DESC)
                    result = Long.compare(a.k, b.k);
                else
                    result = String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a.g), String.valueOf(b.g));
                return (style == SORT_NAME_DESC || style == SORT_DATE_DESC) ? -result : result;
            }
        });
    }
}
