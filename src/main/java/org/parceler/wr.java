package org.parceler;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.auth.UsernamePasswordAuthException;
import com.alsarix.MediaBrowser.sources.ShareSetup;
import com.alsarix.MediaBrowser.sources.WebDavSource;

import java.io.IOException;
import java.io.InputStream;

import jcifs.CIFSContext;
import jcifs.context.SingletonContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;

/**
 * The SMB source: shares under Uris smb://user:password@host:port/share/path/, read with jcifs-ng
 */
public class wr extends MediaSource {
    /** The root of the source's Uris */
    public static final Uri ROOT = Uri.parse("smb://");

    public wr() {
        super("sort_smb");
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.smb_protocol_name);
    }

    @Override
    public Bundle getSettings(Uri uri) {
        return ShareSetup.settings(uri);
    }

    /** @return the file of the Uri, opened with the Uri's user and password */
    private SmbFile fileOf(Uri uri) throws IOException {
        CIFSContext context = SingletonContext.getInstance();
        String[] credentials = ShareSetup.credentials(uri);
        if (credentials != null)
            context = context.withCredentials(new NtlmPasswordAuthenticator(null, credentials[0], credentials[1]));
        return new SmbFile("smb://" + uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort()) + uri.getPath(), context);
    }

    /** @return the error that asks for the user name and password that the server refused */
    private UsernamePasswordAuthException refused(Uri uri, SmbAuthException cause) {
        UsernamePasswordAuthException e = new UsernamePasswordAuthException(this, uri, MediaBrowserApp.getAppContext().getString(R.string.error_invalid_username));
        e.initCause(cause);
        return e;
    }

    /** Lists a folder's sub-folders and media; a refused user name or password asks for them */
    @Override
    public MediaFolder listChildren(BackgroundTask task, Uri uri, LoadRequest request, boolean refresh) throws IOException {
        String path = pathOf(uri);
        MediaFolder folder = new MediaFolder(this, uri, path.substring(path.lastIndexOf('/') + 1), 0);
        try (SmbFile dir = fileOf(uri)) {
            for (SmbFile file : dir.listFiles()) {
                String name = file.getName();
                boolean isFolder = name.endsWith("/");
                if (isFolder)
                    name = name.substring(0, name.length() - 1);
                int format = formatOfFileName(name);
                Uri child = Uri.parse(uri + Uri.encode(name) + (isFolder ? "/" : ""));
                if (isHiddenName(name))
                    continue;
                if (isFolder)
                    folder.addChild(new MediaFolder(this, child, name, file.lastModified()));
                else if ((format & request.types) != 0)
                    folder.addChild(new MediaItem(this, child, name, format, file.lastModified()));
            }
        } catch (SmbAuthException e) {
            throw refused(uri, e);
        }
        folder.dirty = false;
        sortItems(folder.children, request);
        return folder;
    }

    /**
     * Opens the file, or for a video a frame of it as a PNG; the loader scales an image to the size
     * asked for; a folder has no content
     */
    @Override
    public InputStream openStream(BackgroundTask task, MediaItem item, int maxSize, int flags) throws IOException {
        if (item.isFolder())
            return null;
        try {
            InputStream in = fileOf(item.uri).getInputStream();
            return item.hasAnyType(2 | 32) && maxSize > 0 ? WebDavSource.videoFrame(item, in) : in;
        } catch (SmbAuthException e) {
            throw refused(item.uri, e);
        }
    }
}
