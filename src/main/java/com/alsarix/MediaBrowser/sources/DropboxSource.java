/*
 * Lists a Dropbox account's folders and opens its files and thumbnails through DropboxAPI, with
 * the access token given by useKey. Both listChildren and openStream get the API from api(uri),
 * which builds it on first use and turns a refused token into a sign-in request for that Uri;
 * later calls wrap their requests the same way. Child Uris carry each entry's lower-case path,
 * which is sent back as is when listing or downloading.
 */
package com.alsarix.MediaBrowser.sources;

import android.content.Context;
import android.net.Uri;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.protocols.DropboxAPI;

import org.parceler.LoadRequest;
import org.parceler.MediaItem;
import org.parceler.MediaFolder;
import org.parceler.SignInSource;
import org.parceler.BackgroundTask;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

/**
 * The files in a Dropbox (Uris dropbox:///path), signed in with OAuth 2; the root is named after
 * the account
 */
public class DropboxSource extends SignInSource {
    public static final Uri ROOT = Uri.parse("dropbox:///");

    /**
     * Both fields change only under this object's lock; api is built from token and thrown away
     * after a new key.
     */
    private String token;
    private DropboxAPI api;

    public DropboxSource() {
        super("sort_dropbox");
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.dropbox_name);
    }

    @Override
    protected String authorizeUrl() {
        return DropboxAPI.OAUTH_AUTHORIZE_URL;
    }

    @Override
    protected String tokenUrl() {
        return DropboxAPI.OAUTH_TOKEN_URL;
    }

    @Override
    protected String clientId() {
        return MediaBrowserApp.getAppContext().getString(R.string.dropbox_app_key);
    }

    @Override
    public synchronized void useKey(Key key) {
        token = key.a;
        // Dropping the API makes the next call connect with the new token.
        api = null;
    }

    /** @return the API of the account, made on first use; without a valid token a sign-in is asked for */
    private synchronized DropboxAPI api(Uri uri) throws IOException {
        try {
            if (api == null)
                api = new DropboxAPI(token);
            return api;
        } catch (InvalidTokenException e) {
            throw signInRequired(uri, e);
        }
    }

    /** Lists a folder, page by page */
    @Override
    public MediaFolder listChildren(BackgroundTask task, Uri uri, LoadRequest request, boolean refresh) throws IOException {
        DropboxAPI api = api(uri);
        // Dropbox names the root by the empty path, so both a missing path and "/" become "".
        String path = uri.getPath() == null || uri.getPath().equals("/") ? "" : uri.getPath();
        // The root is titled with the account owner; any other folder uses its last path segment.
        MediaFolder folder = new MediaFolder(this, uri, path.isEmpty() ? api.owner : uri.getLastPathSegment(), 0);
        try {
            DropboxAPI.DbEntryResult page = null;
            // The first page is asked for without a cursor, each later one with the previous
            // page's cursor; the loop also stops when the task is cancelled, leaving the folder
            // partly filled.
            do {
                page = api.enumFiles(path, page == null ? null : page.cursor);
                for (DropboxAPI.DbEntry entry : page.entries) {
                    // path_lower is the entry's full path, so the child Uri is built from the root
                    // rather than from the parent.
                    Uri child = ROOT.buildUpon().path(entry.path_lower).build();
                    int format = formatOfFileName(entry.name);
                    // Folders are always added; files only when their format matches the request's
                    // types; entries that are neither are skipped.
                    if (entry.isFolder())
                        folder.addChild(new MediaFolder(this, child, entry.name, 0));
                    else if (entry.isFile() && (format & request.types) != 0)
                        folder.addChild(new MediaItem(this, child, entry.name, format, entry.media_info != null ? entry.getCaptureDateAsLong() : entry.getFileDate()));
                }
            } while (page.has_more && !task.isCancelled());
        } catch (InvalidTokenException e) {
            throw signInRequired(uri, e);
        }
        // Marked as loaded, then ordered as the request asks.
        folder.dirty = false;
        sortItems(folder.children, request);
        return folder;
    }

    /**
     * Opens the file (maxSize 0), or a thumbnail of the size: a video's at most the largest, else
     * the file when the size is larger than the largest thumbnail
     */
    @Override
    public InputStream openStream(BackgroundTask task, MediaItem item, int maxSize, int flags) throws IOException {
        if (item.isFolder())
            return null;
        DropboxAPI api = api(item.uri);
        // A maxSize of 0 or less asks for the file itself (-1); items of type 2 or 32 are capped
        // at 1024, while others keep the size, so 2000 gives 1024 for a video and 2000 for a
        // photo.
        int size = maxSize <= 0 ? -1 : item.hasAnyType(2 | 32) ? Math.min(maxSize, 1024) : maxSize;
        // The request is sent with the API's own headers.
        Response response = executeGet(api.buildDownloadUrl(item.uri.getPath(), size), api.mHttpHeaders);
        try {
            // A refused token asks for sign-in again, as in listing; other failures pass through.
            checkResponse(response);
        } catch (InvalidTokenException e) {
            throw signInRequired(item.uri, e);
        }
        // The body's stream is returned open; closing it is left to the caller.
        return response.body().byteStream();
    }
}
