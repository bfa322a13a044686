package com.alsarix.MediaBrowser.util;

import android.util.LruCache;

import org.parceler.LoadedImage;
import org.parceler.MediaItem;

/**
 * Loaded images in memory, by item: full images (locked) and thumbnails apart. The cache holds a
 * reference to each image; get() hands out one more.
 */
public class ImageCache {
    private final LruCache<String, LoadedImage>[] caches;

    @SuppressWarnings("unchecked")
    public ImageCache(int maxBytes) {
        caches = new LruCache[]{newCache(maxBytes / 2), newCache(maxBytes / 2)};
    }

    private static LruCache<String, LoadedImage> newCache(int maxBytes) {
        return new LruCache<String, LoadedImage>(maxBytes) {
            @Override
            protected int sizeOf(String key, LoadedImage image) {
                return image.getBitmap() == null ? 1 : image.getBitmap().getAllocationByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, LoadedImage oldImage, LoadedImage newImage) {
                oldImage.release();
            }
        };
    }

    /** @return the cached image of the item with a new reference, or null */
    public LoadedImage get(MediaItem item, boolean locked) {
        String key = item.cacheKey();
        if (key == null)
            return null;
        synchronized (this) {
            LoadedImage image = caches[locked ? 1 : 0].get(key);
            if (image != null)
                image.retain();
            return image;
        }
    }

    /** Keeps the image of the item */
    public synchronized void put(MediaItem item, LoadedImage image, boolean locked) {
        String key = item.cacheKey();
        if (key != null && caches[locked ? 1 : 0].get(key) != image) {
            image.retain();
            caches[locked ? 1 : 0].put(key, image);
        }
    }

    /** Shrinks the cache to a percentage of its size */
    public synchronized void trimToPercent(int percent) {
        for (LruCache<String, LoadedImage> cache : caches)
            cache.trimToSize(cache.size() * percent / 100);
    }
}
