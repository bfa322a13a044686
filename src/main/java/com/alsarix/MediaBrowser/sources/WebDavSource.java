package com.alsarix.MediaBrowser.sources;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Xml;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;
import com.alsarix.MediaBrowser.core.auth.UsernamePasswordAuthException;

import org.parceler.HeaderList;
import org.parceler.LoadRequest;
import org.parceler.MediaItem;
import org.parceler.MediaFolder;
import org.parceler.MediaSource;
import org.parceler.BackgroundTask;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Folders on a WebDAV server, under Uris webdav://user:password@host:port/path: PROPFIND (Depth 1)
 * lists a folder, GET reads a file, both over HTTP with the Uri's user and password
 */
public class WebDavSource extends MediaSource {

    public WebDavSource() {
        super("sort_webdav");
    }

    @Override
    public String getName(Context context) {
        return "WebDAV";
    }

    @Override
    public Bundle getSettings(Uri uri) {
        return ShareSetup.settings(uri);
    }

    /**
     * Sends PROPFIND (Depth 1) for a folder, else GET; 401 asks for the user name and password, 404
     * is not found
     */
    private Response send(Uri uri, boolean folder) throws IOException {
        HeaderList headers = new HeaderList();
        String[] credentials = ShareSetup.credentials(uri);
        if (credentials != null)
            headers.addHeader("Authorization", Credentials.basic(credentials[0], credentials[1]));
        String path = uri.getEncodedPath() == null ? "/" : uri.getEncodedPath();
        if (folder && !path.endsWith("/"))
            path += "/";
        Request.Builder request = buildRequest("http://" + uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort()) + path, headers);
        if (folder)
            request.header("Depth", "1").method("PROPFIND", null);
        Response response = MediaBrowserApp.httpClient.newCall(request.build()).execute();
        if (response.code() == 401 || response.code() == 404) {
            response.close();
            if (response.code() == 401)
                throw new UsernamePasswordAuthException(this, uri, MediaBrowserApp.getAppContext().getString(R.string.error_invalid_username));
            throw new MediaItemNotFoundException(this, uri, "Not found: " + uri.getPath());
        }
        checkResponse(response);
        return response;
    }

    @Override
    public MediaFolder listChildren(BackgroundTask task, Uri uri, LoadRequest request, boolean refresh) throws IOException {
        String self = trimmed(uri.getPath());
        MediaFolder folder = new MediaFolder(this, uri, self.isEmpty() ? uri.getHost() : self.substring(self.lastIndexOf('/') + 1), 0);
        try (Response response = send(uri, true)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(response.body().charStream());
            String href = null, modified = null, text = "";
            boolean collection = false;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    text = "";
                    if ("collection".equals(parser.getName()))
                        collection = true;
                } else if (event == XmlPullParser.TEXT) {
                    text += parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    String name = parser.getName();
                    if ("href".equals(name))
                        href = text.trim();
                    else if ("getlastmodified".equals(name))
                        modified = text.trim();
                    else if ("response".equals(name) && href != null)
                        addChild(folder, self, href, collection, modified, request);
                    if ("response".equals(name)) {
                        href = modified = null;
                        collection = false;
                    }
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException("Invalid PROPFIND response from " + uri.getHost(), e);
        }
        folder.dirty = false;
        sortItems(folder.children, request);
        return folder;
    }

    private static String trimmed(String path) {
        if (path == null)
            return "";
        while (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path;
    }

    /** Adds the entry of a PROPFIND response, unless it is the folder itself, hidden or no media */
    private void addChild(MediaFolder folder, String self, String href, boolean collection, String modified, LoadRequest request) {
        String path = trimmed(Uri.parse(href).getPath());
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.equals(self) || isHiddenName(name))
            return;
        long time = 0;
        try {
            if (modified != null)
                time = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(modified).getTime();
        } catch (ParseException e) {
            MediaBrowserApp.logException(e);
        }
        Uri child = folder.uri.buildUpon().path(path).build();
        int format = collection ? 0 : formatOfFileName(name);
        if (collection)
            folder.addChild(new MediaFolder(this, child, name, time));
        else if ((format & request.types) != 0)
            folder.addChild(new MediaItem(this, child, name, format, time));
    }

    /**
     * Opens the file, or for a video a frame of it as a PNG; the loader scales an image to the size
     * asked for; a folder has no content
     */
    @Override
    public InputStream openStream(BackgroundTask task, MediaItem item, int maxSize, int flags) throws IOException {
        if (item.isFolder())
            return null;
        InputStream in = send(item.uri, false).body().byteStream();
        return item.hasAnyType(2 | 32) && maxSize > 0 ? videoFrame(item, in) : in;
    }

    /**
     * @return a frame of the video that a network source reads, as a PNG, taken from a copy in the
     * app's cache (named by the item's cache key)
     */
    public static InputStream videoFrame(MediaItem item, InputStream video) throws IOException {
        File copy = new File(MediaBrowserApp.getAppContext().getCacheDir(), item.cacheKey());
        try (InputStream in = video; OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[65536];
            for (int count; (count = in.read(buffer)) > 0; )
                out.write(buffer, 0, count);
            out.close();
            return LocalFilesSource.frameOf(copy);
        } finally {
            copy.delete();
        }
    }
}
