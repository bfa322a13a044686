/*
 * Serves the home screen as a media source. At construction it reads bookmarks.json into a tree of
 * items under bookmarks, looking up each bookmark's source by Uri scheme and handing back any
 * saved sign-in key to that source. Sources are cached, one per scheme, in a map that sourceOf
 * fills lazily, so all bookmarks with the same scheme share one source object. detach writes the
 * whole tree back only when the bookmarks or a top-level home folder is marked dirty. The single
 * instance lives in MediaBrowserApp.homeScreen and is made on first use.
 */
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
public class wq extends MediaSource {
    /** The home screen's Uri */
    public static final Uri ROOT = Uri.parse("home:///");
    /**
     * The screensaver folder is an ordinary top-level child of bookmarks and is found by this Uri.
     */
    private static final Uri DAYDREAM = Uri.parse("home:///daydream");

    /**
     * The map keys are Uri schemes. "home" never goes in, since sourceOf returns this for it, and
     * an unknown scheme never goes in, since it throws first.
     */
    private final Map<String, MediaSource> sources = new HashMap<>();

    /** The bookmarks */
    public final MediaFolder bookmarks;
    private final File file;

    /** A bookmark as it is saved */
    private static final class Bookmark {
        String uri;
        String title;
        int flags;
        long timestamp;
        int format;
        List<Bookmark> children;
        /** The sign-in key of its source (SignInSource), or null */
        SignInSource.Key key;
    }

    private wq(Context context) {
        super("sort_home");
        file = new File(context.getFilesDir(), "bookmarks.json");
        bookmarks = new MediaFolder(this, ROOT, context.getString(R.string.app_name), 0);
        // If reading or parsing fails, the error is logged and the app starts with whatever
        // bookmarks were restored before the failure.
        if (file.exists()) {
            try (Reader in = new FileReader(file)) {
                Bookmark[] saved = gson.fromJson(in, Bookmark[].class);
                if (saved != null)
                    for (Bookmark bookmark : saved)
                        restore(bookmarks, bookmark);
            } catch (IOException | RuntimeException e) {
                MediaBrowserApp.logException(e);
            }
        }
        // Cleared after restoring, so that loading the file alone is not counted as a change that
        // detach would save.
        bookmarks.dirty = false;
    }

    /** @return the home screen of the running app */
    public static synchronized wq getInstance() {
        // The static synchronized method locks the class, so two threads cannot both create an
        // instance.
        if (MediaBrowserApp.homeScreen == null)
            MediaBrowserApp.homeScreen = new wq(MediaBrowserApp.getAppContext());
        return MediaBrowserApp.homeScreen;
    }

    /**
     * @return the source of a Uri, by its scheme
     * @throws InstantiationException for a scheme that no source serves
     */
    public static MediaSource sourceFor(Uri uri) throws InstantiationException {
        return getInstance().sourceOf(uri);
    }

    private synchronized MediaSource sourceOf(Uri uri) throws InstantiationException {
        String scheme = uri.getScheme();
        if ("home".equals(scheme))
            return this;
        MediaSource source = sources.get(scheme);
        if (source == null) {
            // An unknown scheme, or a Uri with no scheme, reaches the final else and throws;
            // nothing is cached for it, so each later call tries again.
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
    public MediaFolder getDaydreamFolder() {
        // Only the top level is searched. The cast assumes that whatever holds this Uri is a
        // MediaFolder.
        for (MediaItem item : bookmarks.children)
            if (DAYDREAM.equals(item.uri))
                return (MediaFolder) item;
        // When no folder is found, one is created with the current time and added, so the first
        // call changes the bookmarks.
        MediaFolder folder = new MediaFolder(this, DAYDREAM, MediaBrowserApp.getAppContext().getString(R.string.daydream_name), System.currentTimeMillis());
        bookmarks.addChild(folder);
        return folder;
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.app_name);
    }

    @Override
    public MediaFolder listChildren(BackgroundTask task, Uri uri, LoadRequest request, boolean refresh) throws IOException {
        MediaFolder folder = ROOT.equals(uri) ? bookmarks : DAYDREAM.equals(uri) ? getDaydreamFolder() : null;
        if (folder == null)
            throw new MediaItemNotFoundException(this, uri, "No such bookmark folder: " + uri);
        // Sorting works on the folder's own list, so the chosen order is also the order that
        // detach saves.
        sortItems(folder.children, request);
        return folder;
    }

    @Override
    public InputStream openStream(BackgroundTask task, MediaItem item, int maxSize, int flags) {
        // Home items hold no content of their own, so there is no stream to open.
        return null;
    }

    /** Saves the bookmarks when they changed */
    @Override
    public void detach() {
        super.detach();
        boolean changed = bookmarks.dirty;
        // Because of the && check, only items of this source are cast to MediaFolder. Only
        // top-level home folders, such as the screensaver folder, are checked, not any deeper
        // folders.
        for (MediaItem item : bookmarks.children)
            changed |= item.source == this && ((MediaFolder) item).dirty;
        if (!changed)
            return;
        List<Bookmark> saved = new ArrayList<>();
        for (MediaItem item : bookmarks.children)
            saved.add(bookmarkOf(item));
        try (Writer out = new FileWriter(file)) {
            gson.toJson(saved, out);
            // The flags are cleared only after the write succeeds, so after an IOException the
            // next detach tries to save again.
            bookmarks.dirty = false;
            for (MediaItem item : bookmarks.children)
                if (item.source == this)
                    ((MediaFolder) item).dirty = false;
        } catch (IOException e) {
            MediaBrowserApp.logException(e);
        }
    }

    private Bookmark bookmarkOf(MediaItem item) {
        Bookmark bookmark = new Bookmark();
        bookmark.uri = item.uri.toString();
        bookmark.title = item.title;
        bookmark.flags = item.flags;
        bookmark.timestamp = item.timestamp;
        bookmark.format = item.format;
        // The key is read from the source shared by the scheme, so every bookmark of that scheme
        // saves the same key.
        if (item.source instanceof SignInSource)
            bookmark.key = ((SignInSource) item.source).key;
        if (item.source == this) {
            bookmark.children = new ArrayList<>();
            for (MediaItem child : ((MediaFolder) item).children)
                bookmark.children.add(bookmarkOf(child));
        }
        return bookmark;
    }

    private void restore(MediaFolder folder, Bookmark bookmark) {
        Uri uri = Uri.parse(bookmark.uri);
        MediaSource source;
        try {
            source = sourceOf(uri);
        } catch (InstantiationException e) {
            MediaBrowserApp.logException(e);
            return;
        }
        // Each bookmark that has a key overwrites the shared source's key, so the last such
        // bookmark in the file decides which key the source ends up with.
        if (source instanceof SignInSource && bookmark.key != null) {
            ((SignInSource) source).key = bookmark.key;
            ((SignInSource) source).useKey(bookmark.key);
        }
        // A format of 0 gives a folder, and any other format gives a plain item with that format.
        MediaItem item = bookmark.format == 0 ? new MediaFolder(source, uri, bookmark.title, bookmark.timestamp)
                : new MediaItem(source, uri, bookmark.title, bookmark.format, bookmark.timestamp);
        item.flags = bookmark.flags;
        if (bookmark.children != null)
            for (Bookmark child : bookmark.children)
                restore((MediaFolder) item, child);
        // The item is added only after its children are restored, so the parent receives it
        // complete.
        folder.addChild(item);
    }
}
