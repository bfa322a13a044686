package org.parceler;

import android.net.Uri;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A media item: a file, a folder or a bookmark
 */
public class tw implements Cloneable {
    /** Flags: an editable bookmark */
    public static final int FLAG_EDITABLE = 65536;
    /** Flags: not shareable */
    public static final int FLAG_NOT_SHAREABLE = 262144;
    /** Flags: not to be copied to the clipboard or the home screen */
    public static final int FLAG_NO_COPY = 524288;

    /** The source that the item comes from */
    public tz c;
    /** Flags */
    public int d;
    /** Title */
    public String g;
    /** Description */
    public String h;
    public Uri i;
    /** Time stamp in ms */
    public long k;
    /** Format type (MediaSourceBase.FORMAT_*), 0 for a folder */
    public int l;

    public tw(tz source, Uri uri, String title, int format, long timestamp) {
        this.c = source;
        this.i = uri;
        this.g = title;
        this.l = format;
        this.k = timestamp;
    }

    /** @return whether the item has the bookmark context menu */
    public boolean b() {
        return k();
    }

    public final boolean b(int flag) {
        return (d & flag) != 0;
    }

    /** @return whether the item is an image */
    public final boolean c() {
        return p(1 | 64 | 128);
    }

    /** @return whether the item is a video that the built-in player plays */
    public final boolean e() {
        return p(2);
    }

    /** @return whether the item is a video that only an external player plays */
    public final boolean f() {
        return p(32);
    }

    /** @return the key of the item in the caches, or null */
    public final String g() {
        if (i == null)
            return null;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((i + "@" + k).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** @return a copy */
    public tw j() {
        try {
            return (tw) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return whether the item holds other items */
    public boolean k() {
        return false;
    }

    /** @return whether the format has any of the type bits */
    public final boolean p(int mask) {
        return (l & mask) != 0;
    }

    /** @return whether the format has all of the type bits */
    public final boolean q(int type) {
        return (l & type) == type;
    }

    /** @return whether the item comes from a remote source, whose files are kept in the cache */
    public final boolean r() {
        return i != null && !"file".equals(i.getScheme());
    }

    @Override
    public String toString() {
        return String.valueOf(i);
    }
}
