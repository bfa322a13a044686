package org.parceler;

import android.net.Uri;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A media item: a file, a folder or a bookmark
 */
public class MediaItem implements Cloneable {
    /** Flags: an editable bookmark */
    public static final int FLAG_EDITABLE = 65536;
    /** Flags: not shareable */
    public static final int FLAG_NOT_SHAREABLE = 262144;
    /** Flags: not to be copied to the clipboard or the home screen */
    public static final int FLAG_NO_COPY = 524288;

    /** The source that the item comes from */
    public MediaSource source;
    /** Flags */
    public int flags;
    /** Title */
    public String title;
    /** Description */
    public String description;
    public Uri uri;
    /** Time stamp in ms */
    public long timestamp;
    /** Format type (MediaSourceBase.FORMAT_*), 0 for a folder */
    public int format;

    public MediaItem(MediaSource source, Uri uri, String title, int format, long timestamp) {
        this.source = source;
        this.uri = uri;
        this.title = title;
        this.format = format;
        this.timestamp = timestamp;
    }

    /** @return whether the item has the bookmark context menu */
    public boolean hasBookmarkMenu() {
        return isFolder();
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /** @return whether the item is an image */
    public final boolean isImage() {
        return hasAnyType(1 | 64 | 128);
    }

    /** @return whether the item is a video that the built-in player plays */
    public final boolean isVideo() {
        return hasAnyType(2);
    }

    /** @return whether the item is a video that only an external player plays */
    public final boolean isExternalVideo() {
        return hasAnyType(32);
    }

    /** @return the key of the item in the caches, or null */
    public final String cacheKey() {
        if (uri == null)
            return null;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((uri + "@" + timestamp).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** @return a copy */
    public MediaItem copy() {
        try {
            return (MediaItem) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return whether the item holds other items */
    public boolean isFolder() {
        return false;
    }

    /** @return whether the format has any of the type bits */
    public final boolean hasAnyType(int mask) {
        return (format & mask) != 0;
    }

    /** @return whether the format has all of the type bits */
    public final boolean hasType(int type) {
        return (format & type) == type;
    }

    /** @return whether the item comes from a remote source, whose files are kept in the cache */
    public final boolean isRemote() {
        return uri != null && !"file".equals(uri.getScheme());
    }

    @Override
    public String toString() {
        return String.valueOf(uri);
    }
}
