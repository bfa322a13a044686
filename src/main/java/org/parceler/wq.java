package org.parceler;

import android.content.Context;
import android.net.Uri;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;
import com.alsarix.MediaBrowser.sources.AmazonCloudDriveSource;
import com.alsarix.MediaBrowser.sources.DropboxSource;
import com.alsarix.MediaBrowser.sources.FlickrSource;
import com.alsarix.MediaBrowser.sources.GoogleDriveSource;
import com.alsarix.MediaBrowser.sources.LocalFilesSource;
import com.alsarix.MediaBrowser.sources.OneDriveSource;
import com.alsarix.MediaBrowser.sources.SmugmugSource;
import com.alsarix.MediaBrowser.sources.UpnpSource;
import com.alsarix.MediaBrowser.sources.WebDavSource;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The home screen: the bookmarks, kept in a file on the device, and the sources by Uri scheme
 */
public class wq extends tz {
    /** The home screen's Uri */
    public static final Uri k = Uri.parse("home:///");
    private static final Uri DAYDREAM = Uri.parse("home:///daydream");

    private final Map<String, tz> sources = new HashMap<>();

    /** The bookmarks */
    public final ty a;
    private final File file;

    /** A bookmark as it is saved */
    private static final class Bookmark {
        String uri;
        String title;
        int flags;
        long timestamp;
        int format;
        List<Bookmark> children;
        /** The sign-in key of its source (uq), or null */
        uq.c key;
    }

    private wq(Context context) {
        super("sort_home");
        file = new File(context.getFilesDir(), "bookmarks.json");
        a = new ty(this, k, context.getString(R.string.app_name), 0);
        if (file.exists()) {
            try (Reader in = new FileReader(file)) {
                Bookmark[] saved = gson.fromJson(in, Bookmark[].class);
                if (saved != null)
                    for (Bookmark bookmark : saved)
                        restore(a, bookmark);
            } catch (IOException | RuntimeException e) {
                MediaBrowserApp.logException(e);
            }
        }
        a.e = false;
    }

    /** @return the home screen of the running app */
    public static synchronized wq q() {
        if (MediaBrowserApp.homeScreen == null)
            MediaBrowserApp.homeScreen = new wq(MediaBrowserApp.getAppContext());
        return MediaBrowserApp.homeScreen;
    }

    /**
     * @return the source of a Uri, by its scheme
     * @throws InstantiationException for a scheme that no source serves
     */
    public static tz e(Uri uri) throws InstantiationException {
        return q().sourceOf(uri);
    }

    private synchronized tz sourceOf(Uri uri) throws InstantiationException {
        String scheme = uri.getScheme();
        if ("home".equals(scheme))
            return this;
        tz source = sources.get(scheme);
        if (source == null) {
            if ("file".equals(scheme))
                source = new LocalFilesSource();
            else if ("sync".equals(scheme))
                source = new wu();
            else if ("upnp".equals(scheme))
                source = new UpnpSource();
            else if ("dropbox".equals(scheme))
                source = new DropboxSource();
            else if ("zenfolio".equals(scheme))
                source = new xf();
            else if ("webdav".equals(scheme))
                source = new WebDavSource();
            else if ("smb".equals(scheme))
                source = new wr();
            else if ("onedrive".equals(scheme))
                source = new OneDriveSource();
            else if ("gdrive".equals(scheme))
                source = new GoogleDriveSource();
            else if ("amazon".equals(scheme))
                source = new AmazonCloudDriveSource();
            else if ("flickr".equals(scheme))
                source = new FlickrSource();
            else if ("smugmug".equals(scheme))
                source = new SmugmugSource();
            else
                throw new InstantiationException("No source for " + uri);
            sources.put(scheme, source);
        }
        return source;
    }

    /** @return the folder of the screensaver's bookmarks, made when it is missing */
    public ty r() {
        for (tw item : a.m)
            if (DAYDREAM.equals(item.i))
                return (ty) item;
        ty folder = new ty(this, DAYDREAM, MediaBrowserApp.getAppContext().getString(R.string.daydream_name), System.currentTimeMillis());
        a.b(folder);
        return folder;
    }

    @Override
    public String a(Context context) {
        return context.getString(R.string.app_name);
    }

    @Override
    public ty t(yf task, Uri uri, ts request, boolean refresh) throws IOException {
        ty folder = k.equals(uri) ? a : DAYDREAM.equals(uri) ? r() : null;
        if (folder == null)
            throw new MediaItemNotFoundException(this, uri, "No such bookmark folder: " + uri);
        sortItems(folder.m, request);
        return folder;
    }

    @Override
    public InputStream J(yf task, tw item, int maxSize, int flags) {
        return null;
    }

    /** Saves the bookmarks when they changed */
    @Override
    public void g() {
        super.g();
        boolean changed = a.e;
        for (tw item : a.m)
            changed |= item.c == this && ((ty) item).e;
        if (!changed)
            return;
        List<Bookmark> saved = new ArrayList<>();
        for (tw item : a.m)
            saved.add(bookmarkOf(item));
        try (Writer out = new FileWriter(file)) {
            gson.toJson(saved, out);
            a.e = false;
            for (tw item : a.m)
                if (item.c == this)
                    ((ty) item).e = false;
        } catch (IOException e) {
            MediaBrowserApp.logException(e);
        }
    }

    private Bookmark bookmarkOf(tw item) {
        Bookmark bookmark = new Bookmark();
        bookmark.uri = item.i.toString();
        bookmark.title = item.g;
        bookmark.flags = item.d;
        bookmark.timestamp = item.k;
        bookmark.format = item.l;
        if (item.c instanceof uq)
            bookmark.key = ((uq) item.c).key;
        if (item.c == this) {
            bookmark.children = new ArrayList<>();
            for (tw child : ((ty) item).m)
                bookmark.children.add(bookmarkOf(child));
        }
        return bookmark;
    }

    private void restore(ty folder, Bookmark bookmark) {
        Uri uri = Uri.parse(bookmark.uri);
        tz source;
        try {
            source = sourceOf(uri);
        } catch (InstantiationException e) {
            MediaBrowserApp.logException(e);
            return;
        }
        if (source instanceof uq && bookmark.key != null) {
            ((uq) source).key = bookmark.key;
            ((uq) source).U(bookmark.key);
        }
        tw item = bookmark.format == 0 ? new ty(source, uri, bookmark.title, bookmark.timestamp)
                : new tw(source, uri, bookmark.title, bookmark.format, bookmark.timestamp);
        item.d = bookmark.flags;
        if (bookmark.children != null)
            for (Bookmark child : bookmark.children)
                restore((ty) item, child);
        folder.b(item);
    }
}
