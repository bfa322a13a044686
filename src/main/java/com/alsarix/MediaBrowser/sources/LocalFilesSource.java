package com.alsarix.MediaBrowser.sources;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;

import org.parceler.LoadRequest;
import org.parceler.MediaItem;
import org.parceler.MediaFolder;
import org.parceler.MediaSource;
import org.parceler.BackgroundTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The files on the device (Uris with the file scheme)
 */
public class LocalFilesSource extends MediaSource {

    public LocalFilesSource() {
        this("sort_localfiles");
    }

    protected LocalFilesSource(String sortKey) {
        super(sortKey);
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.localfiles_name);
    }

    /** @return the file of the Uri */
    protected File fileOf(Uri uri) {
        return new File(uri.getPath());
    }

    /** @return the Uri of the file */
    protected Uri uriOf(File file) {
        return Uri.fromFile(file);
    }

    /**
     * Lists a folder's sub-folders and the media of the types that the request asks for; hidden
     * names and unknown formats are left out.
     */
    @Override
    public MediaFolder listChildren(BackgroundTask task, Uri uri, LoadRequest request, boolean refresh) throws IOException {
        File dir = fileOf(uri);
        File[] files = dir.listFiles();
        if (files == null)
            throw new MediaItemNotFoundException(this, uri, "Folder not found: " + dir);

        MediaFolder folder = new MediaFolder(this, uri, dir.getName(), dir.lastModified());
        for (File file : files) {
            String name = file.getName();
            if (isHiddenName(name))
                continue;
            if (file.isDirectory()) {
                folder.addChild(new MediaFolder(this, uriOf(file), name, file.lastModified()));
            } else {
                int format = formatOfFileName(name);
                if ((format & request.types) != 0)
                    folder.addChild(new MediaItem(this, uriOf(file), name, format, file.lastModified()));
            }
        }
        folder.dirty = false;
        sortItems(folder.children, request);
        return folder;
    }

    /** Opens the file, or for a video with a size a frame of it as a PNG; a folder has no content */
    @Override
    public InputStream openStream(BackgroundTask task, MediaItem item, int maxSize, int flags) throws IOException {
        if (item.isFolder())
            return null;
        File file = fileOf(item.uri);
        if (!item.hasAnyType(2 | 32) || maxSize <= 0)
            return new FileInputStream(file);
        return frameOf(file);
    }

    /** @return a frame of the video file as a PNG */
    public static InputStream frameOf(File file) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null)
                throw new IOException("No frame in " + file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            return new ByteArrayInputStream(out.toByteArray());
        } catch (RuntimeException e) {
            throw new IOException("Can't read the video " + file, e);
        } finally {
            retriever.release();
        }
    }
}
