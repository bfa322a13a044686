package com.alsarix.MediaBrowser.util;

import android.util.LruCache;

import org.parceler.tt;
import org.parceler.tw;

/**
 * Loaded images in memory, by item: full images (locked) and thumbnails apart. The cache holds a
 * reference to each image; a() hands out one more.
 */
public class ImageCache {
    private final LruCache<String, tt>[] caches;

    @SuppressWarnings("unchecked")
    public ImageCache(int maxBytes) {
        caches = new LruCache[]{newCache(maxBytes / 2), newCache(maxBytes / 2)};
    }

    private static LruCache<String, tt> newCache(int maxBytes) {
        return new LruCache<String, tt>(maxBytes) {
            @Override
            protected int sizeOf(String key, tt image) {
                return image.c() == null ? 1 : image.c().getAllocationByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, tt oldImage, tt newImage) {
                oldImage.a();
            }
        };
    }

    /** @return the cached image of the item with a new reference, or null */
    public tt a(tw item, boolean locked) {
        String key = item.g();
        if (key == null)
            return null;
        synchronized (this) {
            tt image = caches[locked ? 1 : 0].get(key);
            if (image != null)
                image.b();
            return image;
        }
    }

    /** Keeps the image of the item */
    public synchronized void b(tw item, tt image, boolean locked) {
        String key = item.g();
        if (key != null && caches[locked ? 1 : 0].get(key) != image) {
            image.b();
            caches[locked ? 1 : 0].put(key, image);
        }
    }

    /** Shrinks the cache to a percentage of its size */
    public synchronized void a(int percent) {
        for (LruCache<String, tt> cache : caches)
            cache.trimToSize(cache.size() * percent / 100);
    }
}
