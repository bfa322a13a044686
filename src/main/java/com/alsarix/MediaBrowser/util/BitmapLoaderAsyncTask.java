/*
 * Loads one media item's image on a background task and hands the result to a Callback.
 * doInBackground can first wait for a predecessor task. It then tries the in-memory image cache,
 * then loadItem, which uses a disk-cached file or downloads the item's stream to a temp file
 * through saveStream. decodeImage turns that file into a bitmap and buildResult wraps it with its
 * EXIF data. A folder with no image of its own falls back to loadFromChildren, which searches its
 * children recursively. The flags value selects the post-processing and caching step. Results that
 * are not handed out are released, and onFinished releases the delivered result once the callback
 * returns.
 */
package com.alsarix.MediaBrowser.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.util.Size;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.ExifTags;
import com.alsarix.MediaBrowser.core.MediaSourceBase;
import com.alsarix.MediaBrowser.core.auth.CustomAuthRequiredException;
import com.alsarix.MediaBrowser.core.auth.OAuthRequiredException;
import com.alsarix.MediaBrowser.core.auth.OpenIdAuthRequiredException;
import com.alsarix.MediaBrowser.core.auth.PermissionDeniedException;
import com.alsarix.MediaBrowser.core.auth.UsernamePasswordAuthException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import com.drew.imaging.FileType;
import com.drew.imaging.FileTypeDetector;
import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegSegmentMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifReader;
import com.drew.metadata.iptc.IptcReader;
import com.drew.metadata.jfif.JfifReader;

import org.parceler.DisplayLimits;
import org.parceler.BufferPool;
import org.parceler.ExifImage;
import org.parceler.LoadRequest;
import org.parceler.LoadedImage;
import org.parceler.MediaItem;
import org.parceler.MediaFolder;
import org.parceler.MediaSource;
import org.parceler.SignInSource;
import org.parceler.BackgroundTask;
import org.parceler.PreparedImage;

/**
 * Runs as a BackgroundTask and starts itself from the constructor; a task is built per load and
 * its item field is cleared when it finishes.
 */
public class BitmapLoaderAsyncTask extends BackgroundTask {

    /**
     * Raised by saveStream when copying a downloaded stream into a temp file fails; the message
     * records the URI, the file and the free disk space.
     */
    public static class FileSaveException extends IOException {
        public FileSaveException(File file, Uri uri, Throwable cause) {
            super(buildMessage(file, uri), cause);
        }

        public static String buildMessage(File file, Uri uri) {
            // Only the query string is removed before the URI goes into the message; a null uri
            // prints as "null".
            String scrubbedUri = uri == null ? null : uri.buildUpon().clearQuery().build().toString();
            // Free space is divided by 1024*1024 with integer division, so 52,428,800 bytes prints
            // as 50 MB and anything under 1 MB prints as 0.
            return String.format(Locale.ENGLISH, "File was not properly saved (uri=%s,     file=%s, freeDiskSpace=%d MB)",
                    scrubbedUri, file, MediaBrowserApp.diskCache.getFreeSpace() / (1024 * 1024));
        }
    }

    /**
     * Thrown instead of its parent when less than 30 MB is free; loadItem catches it separately to
     * clear the disk caches before retrying.
     */
    public static class DiskFullIOException extends FileSaveException {
        public DiskFullIOException(File file, Uri uri, Throwable cause) {
            super(file, uri, cause);
        }
    }

    /**
     * Only scheme, host and path of the item URI go into the message, so any query or fragment is
     * left out.
     */
    public static class ImageDecodeException extends IOException {
        public ImageDecodeException(MediaItem entry) {
            super(String.format("Error decoding image.\n[%s://%s%s]", entry.uri.getScheme(), entry.uri.getHost(), entry.uri.getPath()));
        }
    }

    /**
     * Called from onFinished with either a result or an exception; the image passed in is released
     * right after this call returns.
     */
    public interface Callback {
        void onLoadComplete(BitmapLoaderAsyncTask self, LoadedImage transactionResult, Exception e);
    }

    /**
     * Pixel size of the video icon title font
     */
    public static final int videoIconTitleSize = MediaBrowserApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.font_size_video_icon_title);

    // SHIELD devices on Android 7.0 and later get a larger bitmap budget
    public static final int maxBitmapBytes = ("NVIDIA".equals(Build.MANUFACTURER) && Build.MODEL.startsWith("SHIELD") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? (96 * 1024 * 1024) : (64 * 1024 * 1024);

    // Readers used when parsing the metadata of JPEG files
    public static final List<JpegSegmentMetadataReader> metadataReaders = Arrays.asList(new JpegSegmentMetadataReader[]{new ExifReader(), new JfifReader(), new IptcReader()});

    /**
     * Doubles a power-of-two sample size until both sampled sides fit maxSize and the ARGB_8888
     * size (4 bytes per pixel) fits maxBitmapBytes. For 8000x6000 with maxSize 2048, 1 and 2 fail
     * on the side limit, and 4 gives 2000x1500, which is 12,000,000 bytes, under 64 MiB, so the
     * result is 4.
     */
    public static int computeSampleSize(int imageWidth, int imageHeight, int maxSize) {
        int sampleSize = 1;
        while ((imageHeight / sampleSize) > maxSize || (imageWidth / sampleSize) > maxSize || ((imageWidth / sampleSize) * (imageHeight / sampleSize) * 4) > maxBitmapBytes) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Bit 0 selects locked caching and metadata keeping. Bit 1 selects the ".th" disk cache lookup
     * in loadItem. The exact values 17, 18 and 49 pick the branch in doInBackground, and
     * decodeImage returns null for any other value.
     */
    public final int flags;
    /**
     * Already clamped per axis in the constructor; its larger side is the decode limit, and flags
     * 18 crops to exactly this size.
     */
    public final Point targetSize;
    /**
     * Set to null by onFinished, so code that reads item must run before the task finishes.
     */
    public MediaItem item;

    /**
     * All fields are assigned before startTask is called, because the background work reads them
     * as soon as the task runs.
     */
    public BitmapLoaderAsyncTask(MediaItem item, Point targetSize, int flags, BitmapLoaderAsyncTask predecessor, Callback listener) {
        super(null, listener);
        this.item = item;
        this.flags = flags;
        // Each axis is capped at DisplayLimits.maxBitmapSide. A new Point is built, so the caller's Point is not
        // modified.
        targetSize = new Point(Math.min(targetSize.x, DisplayLimits.maxBitmapSide), Math.min(targetSize.y, DisplayLimits.maxBitmapSide));
        this.targetSize = targetSize;
        MediaBrowserApp.startTask(this, predecessor);
    }

    @Override
    public Object doInBackground(Object[] params) throws IOException {
        // The first parameter is the task to wait for, or null if there is none.
        BitmapLoaderAsyncTask wait = (BitmapLoaderAsyncTask)params[0];
        if (wait != null) {
            // Give the predecessor task up to 30 seconds to finish
            try {
                // Any failure of the wait, a timeout included, leads to calling cancel() on the
                // predecessor, and this task then goes on.
                wait.get(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                wait.cancel();
            }
        }

        // Checked after the wait, which can take up to 30 seconds.
        if (isCancelled())
            return null;

        LoadedImage transactionResult = null;
        try {
            try {
                // The same locked value is used for the cache lookup and for every cache put
                // below.
                boolean locked = (flags & 1) == 1;
                // A single limit is taken from the larger target side; for a 1920x1080 target,
                // images are sampled to fit 1920 on both axes.
                int maxBitmapSize = Math.max(targetSize.x, targetSize.y);

                // A cache hit skips loading, but the flags-specific step below still runs on it
                // and puts the result back.
                transactionResult = MediaBrowserApp.imageCache.get(item, locked);
                if (transactionResult == null)
                    transactionResult = loadItem(item, maxBitmapSize);
                // Groups without an image of their own take one from their children, at most 4 levels deep
                if (transactionResult == null && item.isFolder() && !isCancelled())
                    transactionResult = loadFromChildren(item, maxBitmapSize, 4);

                // If the task was cancelled after loading, none of the branches run and the image
                // is released at the end.
                if (transactionResult != null && !isCancelled()) {
                    // Flags 17 caches the image unchanged. transactionResult is cleared before the
                    // put, so the catch block cannot release an image that the cache now holds and
                    // the caller receives.
                    if (flags == 17) {
                        LoadedImage loaded = transactionResult;
                        transactionResult = null;
                        MediaBrowserApp.imageCache.put(item, loaded, locked);
                        return loaded;
                    }

                    // Flags 18 replaces the image with a centre-cropped thumbnail of exactly
                    // targetSize.
                    if (flags == 18) {
                        Bitmap bitmap = transactionResult.getBitmap();
                        int w = targetSize.x;
                        int h = targetSize.y;
                        Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, w, h);
                        LoadedImage frameResult = null;
                        // If the same bitmap comes back, no new LoadedImage is made and the
                        // original result is cached and returned as it is.
                        if (thumb != bitmap) {
                            // A new bitmap is returned; the original result is released once the thumbnail is cached
                            frameResult = transactionResult;
                            transactionResult = new LoadedImage(thumb, item);
                        }
                        LoadedImage thumbResult = transactionResult;
                        // During the put, transactionResult points at the original frame, so if
                        // the put throws, the catch releases that frame; when no new thumbnail was
                        // made it is null and nothing is released.
                        transactionResult = frameResult;
                        MediaBrowserApp.imageCache.put(item, thumbResult, locked);
                        transactionResult = null;
                        if (frameResult != null)
                            frameResult.release();
                        return thumbResult;
                    }

                    // Flags 49 runs applyDisplayTransform, caches what it returns, and releases
                    // the source frame only if a different object came back.
                    if (flags == 49) {
                        item.hasType(1);
                        LoadedImage newTransactionResult = applyDisplayTransform(transactionResult);
                        MediaBrowserApp.imageCache.put(item, newTransactionResult, locked);
                        // Cleared before the release so that the Throwable handler cannot release
                        // the frame a second time.
                        LoadedImage frameResult = transactionResult;
                        transactionResult = null;
                        // A transform that hands back the frame itself passes on its reference
                        if (frameResult != newTransactionResult)
                            frameResult.release();
                        return (newTransactionResult);
                    }
                }
            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is handled here and not rethrown: memory is recovered and the
                // error logged, then the method falls through to release any result and return
                // null.
                MediaBrowserApp.recoverMemory(50);
                MediaBrowserApp.logException(e, false);
            }
        } catch (Throwable t) {
            // Any other exception or error releases the pending result before it propagates.
            if (transactionResult != null)
                transactionResult.release();
            throw t;
        }

        // Results that are not handed out are released
        if (transactionResult != null)
            transactionResult.release();
        // Also reached for every flags value other than 17, 18 and 49; those values never return
        // an image from this method.
        return null;
    }

    @Override
    public void onFinished(Object listener, Object result, Throwable error) {
        Callback onLoadListener = (Callback) listener;
        LoadedImage transactionResult = (LoadedImage) result;
        try {
            if (onLoadListener != null)
                onLoadListener.onLoadComplete(this, transactionResult, error == null || error instanceof Exception ? (Exception) error : new ExecutionException(error));
        } finally {
            // Runs even if the callback throws: the item reference is dropped and the delivered
            // image is released, so a listener cannot keep using it afterwards through this
            // reference.
            item = null;
            if (transactionResult != null)
                transactionResult.release();
        }
    }

    /**
     * Returns null for a null bitmap or a cancelled task. Otherwise it reads JPEG metadata from
     * the file, builds ExifTags and, when flags bit 0 is set, lets the source keep them. It wraps
     * everything in an ExifImage with an optional animation object.
     */
    public final LoadedImage buildResult(Bitmap bitmap, File file, MediaItem entry, Object image, Point origSize, boolean isExtracted, boolean buildIcon) {
        Metadata exifData = null;
        if (bitmap == null || isCancelled())
            return null;

        // Density 0 keeps the bitmap from being scaled when it is drawn
        bitmap.setDensity(0);

        // origSize is the size of the source image before sampling
        if (origSize == null)
            origSize = new Point(bitmap.getWidth(), bitmap.getHeight());

        // A file that cannot be opened or parsed leaves exifData null; the failure is only logged
        // and the image is still returned.
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
            // The stream is buffered because type detection marks and resets it, which lets
            // readMetadata start again from the first byte.
            if (FileTypeDetector.detectFileType(in) == FileType.Jpeg) {
                exifData = JpegMetadataReader.readMetadata(in, metadataReaders);
            }
        } catch (Exception e) {
            MediaBrowserApp.logException(e, false);
        }

        // origSize here is the pre-sampling size, so the tags describe the source image and not
        // the decoded bitmap.
        ExifTags exifTags = new ExifTags(entry.title, entry.description, entry.timestamp, origSize, exifData, buildIcon);
        if ((flags & 1) == 1)
            entry.source.keepMetadata(entry, flags, exifTags);

        // Bitmaps from ImageDecoder get a normal orientation
        if (isExtracted && exifTags.orientation > 1 && exifTags.orientation <= 8) {
            exifTags.orientation = 1;
        }

        ExifImage transactionResult = new ExifImage(bitmap, exifTags.orientation, true, exifTags, entry);
        // Null, an AnimatedImageDrawable or a Movie, depending on which decode path built the
        // bitmap.
        transactionResult.animation = image;
        return transactionResult;
    }

    /**
     * Makes up to three attempts; each OutOfMemoryError halves the size limit, for example 4096,
     * then 2048, then 1024. A DecodeException returns null at once so decodeImage can fall back to
     * BitmapFactory. Its isExtracted argument reaches buildResult as buildIcon, while
     * buildResult's isExtracted is always true here.
     */
    public final LoadedImage decodeWithImageDecoder(File file, MediaItem entry, int maxBitmapSize, boolean isExtracted) throws IOException {
        for (int i=0; i<3; ++i) {
            try {
                Point imageSize = new Point();
                // The anonymous listener needs an effectively final copy of this attempt's limit.
                // imageSize is filled in by the header callback, so buildResult gets the original
                // dimensions.
                int sampleLimit = maxBitmapSize;
                Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(file), new ImageDecoder.OnHeaderDecodedListener() {
                    @Override
                    public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
                        Size size = info.getSize();
                        imageSize.x = size.getWidth();
                        imageSize.y = size.getHeight();
                        decoder.setTargetSampleSize(computeSampleSize(imageSize.x, imageSize.y, sampleLimit));
                        // Software allocation avoids hardware bitmaps, whose pixels cannot be read
                        // or drawn into a software Canvas.
                        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    }
                });
                if (drawable instanceof BitmapDrawable) {
                    return buildResult(((BitmapDrawable) drawable).getBitmap(), file, entry, null, imageSize, true, isExtracted);
                } else if (drawable instanceof AnimatedImageDrawable) {
                    // An animated image becomes a 200-pixel-wide still with the intrinsic aspect
                    // ratio; a 400x300 image gives 200 / 1.333, which is 150 pixels high.
                    int width = 200;
                    int height = (int)(width / ((float)drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight()));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, width, height);
                    drawable.draw(canvas);
                    // The drawable is attached as the animation only when isExtracted is true.
                    // origSize is null, so buildResult records the 200-pixel bitmap's size as the
                    // original.
                    return buildResult(bitmap, file, entry, isExtracted ? ((AnimatedImageDrawable)drawable) : null, null, true, isExtracted);
                }
            } catch (ImageDecoder.DecodeException e) {
                // A decoding failure is not retried; only memory failures lead to another attempt.
                return null;
            } catch (OutOfMemoryError e) {
                MediaBrowserApp.recoverMemory(50);
                maxBitmapSize = maxBitmapSize / 2;
            }
        }
        return null;
    }

    /**
     * Expects options already filled by a bounds pass, with outWidth, outHeight and inSampleSize
     * set. An OutOfMemoryError propagates to the retry loop in decodeImage.
     */
    public final LoadedImage decodeWithBitmapFactory(File file, MediaItem entry, int maxBitmapSize, boolean fromTempFile, boolean fromCache, BitmapFactory.Options options) {
        Bitmap bitmap;
        Point origSize = new Point(options.outWidth, options.outHeight);
        String path = file.getPath();

        // Large targets that would be subsampled are assembled from four quadrants
        // decoded at half the sample size and scaled down to the target size
        if (maxBitmapSize >= 3840 && options.inSampleSize >= 2) {
            BitmapRegionDecoder decoder = null;
            try {
                int w        = options.outWidth;
                int h        = options.outHeight;
                // Quadrants are decoded at half the final sample size and then filtered down. For
                // 8000x6000 with inSampleSize 4, sampling is 2 and the virtual size is 4000x3000.
                // With a 3840x2160 target, scale is max(1.042, 1.389) = 1.389, which gives a
                // 2880x2160 output with centre 1440,1080.
                int sampling = options.inSampleSize / 2;
                decoder      = BitmapRegionDecoder.newInstance(path, false);
                float targetW= w / (float)sampling;
                float targetH= h / (float)sampling;

                // Every quadrant is decoded at about the same size, so one source rectangle serves
                // all four; in the example each is 2000x1500 and is drawn into a 1440x1080
                // quarter.
                Rect sourceRect = new Rect(0, 0, w / 2 / sampling, h / 2 / sampling);
                // The larger of the two ratios is used so both output sides fit inside targetSize
                // with the aspect ratio kept.
                float scale = Math.max(targetW / targetSize.x, targetH / targetSize.y);
                int adjustedTargetW = (int)(targetW / scale);
                int adjustedTargetH = (int)(targetH / scale);
                int cx = adjustedTargetW / 2;
                int cy = adjustedTargetH / 2;
                bitmap = Bitmap.createBitmap(adjustedTargetW, adjustedTargetH, Bitmap.Config.ARGB_8888);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                Canvas canvas = new Canvas(bitmap);
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inSampleSize = sampling;

                Bitmap sub = decoder.decodeRegion(new Rect(0, 0, w / 2, h / 2), options2);
                canvas.drawBitmap(sub, sourceRect, new RectF(0, 0, cx, cy), paint);
                // Each quadrant is recycled before the next is decoded, so at most one quadrant
                // exists beside the output bitmap.
                sub.recycle();
                sub = decoder.decodeRegion(new Rect(w / 2, 0, w, h / 2), options2);
                canvas.drawBitmap(sub, sourceRect, new RectF(cx, 0, adjustedTargetW, cy), paint);
                sub.recycle();
                sub = decoder.decodeRegion(new Rect(0, h / 2, w / 2, h), options2);
                canvas.drawBitmap(sub, sourceRect, new RectF(0, cy, cx, adjustedTargetH), paint);
                sub.recycle();
                sub = decoder.decodeRegion(new Rect(w / 2, h / 2, w, h), options2);
                canvas.drawBitmap(sub, sourceRect, new RectF(cx, cy, adjustedTargetW, adjustedTargetH), paint);
                sub.recycle();
            } catch (Exception e) {
                // Any Exception in the region path falls back to a whole-file decode with the
                // original options; OutOfMemoryError is not an Exception and still propagates.
                bitmap = BitmapFactory.decodeFile(path, options);
            } finally {
                if (decoder != null)
                    decoder.recycle();
            }
        } else {
            bitmap = BitmapFactory.decodeFile(path, options);
        }

        // decodeImage passes the same fromCache value as both fromTempFile and fromCache, so a
        // Movie is decoded only for cached-format files of type 64.
        Object image = (fromTempFile && entry.hasType(64)) ? Movie.decodeFile(path) : null;
        return buildResult(bitmap, file, entry, image, origSize, false, fromCache);
    }

    /**
     * Returns null for flags other than 17, 18 and 49. Otherwise it uses ImageDecoder on Android 9
     * and later, falls back to BitmapFactory when that gives nothing, and throws
     * ImageDecodeException if neither produced an image.
     */
    public final LoadedImage decodeImage(File file, MediaItem entry, int maxBitmapSize, boolean fromCache) throws ImageDecodeException {
        if (flags != 17 && flags != 18 && flags != 49)
            return null;

        LoadedImage transactionResult = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                transactionResult = decodeWithImageDecoder(file, entry, maxBitmapSize, fromCache);
            } catch (IOException e) {
                transactionResult = null;
            }
        }
        if (transactionResult == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // A bounds-only pass fills outWidth and outHeight without allocating pixels; if the
            // header cannot be read they stay -1 and sample size 1 is used.
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            options.inSampleSize = options.outHeight != -1 && options.outWidth != -1 ? computeSampleSize(options.outWidth, options.outHeight, maxBitmapSize) : 1;
            options.inJustDecodeBounds = false;
            options.inPreferQualityOverSpeed = true;
            // Up to three attempts, doubling the sample size after each OutOfMemoryError, for
            // example 2, then 4, then 8. If the task is cancelled, the attempts are skipped and
            // the null result ends in ImageDecodeException.
            for (int i=0; i<3; ++i) {
                if (!isCancelled()) {
                    try {
                        // The loop stops after the first attempt that does not throw, so a null
                        // result from buildResult is not retried.
                        transactionResult = decodeWithBitmapFactory(file, entry, maxBitmapSize, fromCache, fromCache, options);
                        break;
                    } catch (OutOfMemoryError e) {
                        options.inSampleSize = options.inSampleSize * 2;
                        MediaBrowserApp.recoverMemory(50);
                    }
                }
            }
        }
        if (transactionResult == null)
            throw new ImageDecodeException(entry);
        return transactionResult;
    }

    /**
     * Signs in with the key from an auth exception and installs the key it gets back; the source
     * must be a SignInSource or the cast throws. Returns true when a key was obtained, which makes
     * loadItem retry the download.
     */
    public final boolean claimKey(MediaSource source, String key) throws IOException {
        // Tries to complete the authentication request of the source
        SignInSource.Key claimedKey = null;
        if (key != null) {
            SignInSource s = (SignInSource) source;
            claimedKey = s.signIn(this, key, null, true);
            if (claimedKey != null)
                s.useKey(claimedKey);
        }
        if (claimedKey != null) {
            if (!source.isConnected()) {
                // The lock uses the task's own item URI, not the entry passed to loadItem.
                source.lock(this, item.uri, 0);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns null when the entry has no cache key, when the source is not connected, when the
     * stream is null, or when all attempts are used up without an error being thrown.
     */
    public final LoadedImage loadItem(MediaItem entry, int maxBitmapSize) throws IOException {
        String key = entry.cacheKey();
        MediaSource src = entry.source;
        if (key == null)
            return null;

        // Bit 1 looks for a ".th" file first and then a file with no extension; files found this
        // way are decoded with fromCache false.
        boolean legacy = (flags & 2) == 2;
        // The cache type follows the task's item, so child entries loaded for a folder use the
        // folder's setting.
        int cacheType = item.isRemote() ? 1 : 0;
        String extension = legacy ? ".th" : null;
        File cachedFile = MediaBrowserApp.diskCache.get(cacheType, key, extension);
        if (cachedFile == null && legacy) {
            cachedFile = MediaBrowserApp.diskCache.get(cacheType, key, null);
        }

        // A cached file is decoded directly, and any ImageDecodeException propagates without a
        // network retry.
        if (cachedFile != null)
            return decodeImage(cachedFile, entry, maxBitmapSize, !legacy);

        if (src.isConnected()) {
            // Three attempts, tries 0, 1 and 2; the catch blocks below decide whether each failure
            // ends the loop or retries.
            for (int tries=0; tries<=2; ++tries) {
                try {
                    // A disconnected source or a cancelled task still uses up an attempt.
                    if (!src.isConnected() || isCancelled())
                        continue;

                    try (InputStream in = src.openStream(this, entry, maxBitmapSize, flags)) {
                        if (in == null)
                            return null;

                        File file = saveStream(in, entry, cacheType);
                        // saveStream returns null only when the task is already cancelled, which
                        // also uses up an attempt.
                        if (file == null)
                            continue;

                        // A decode attempt is not retried
                        tries = 2;
                        LoadedImage transactionResult = null;
                        try {
                            transactionResult = decodeImage(file, entry, maxBitmapSize, !legacy);
                            // Once the file has been moved into the cache it is kept
                            if (transactionResult != null && MediaBrowserApp.diskCache.put(file, cacheType, key, extension) != null)
                                file = null;
                        } finally {
                            if (file != null)
                                file.delete();
                        }
                        return transactionResult;
                    }
                } catch (PermissionDeniedException e) {
                    MediaBrowserApp.logException(e, false);
                    throw e;
                } catch (InterruptedIOException e) {
                    // Cancellation during download ends the load quietly with null.
                    return null;
                } catch (DiskFullIOException e) {
                    MediaBrowserApp.logException(e, false);
                    // Out of disk space: clear the caches
                    if (null != MediaBrowserApp.diskCache.local) {
                        MediaBrowserApp.diskCache.local.clear();
                        MediaBrowserApp.diskCache.remote.clear();
                        MediaBrowserApp.diskCache.temp.clear();
                    }
                    if (tries == 2) {
                        throw e;
                    }
                } catch (OAuthRequiredException e) {
                    // A successful sign-in retries the loop; otherwise the original exception
                    // propagates.
                    if (!claimKey(src, e.authKey)) { throw e; }
                } catch (OpenIdAuthRequiredException e) {
                    if (!claimKey(src, e.authKey)) { throw e; }
                } catch (OutOfMemoryError e) {
                    // A memory failure is logged and the next attempt starts, if any remain.
                    MediaBrowserApp.recoverMemory(50);
                    MediaBrowserApp.logException(e, false);
                } catch (CustomAuthRequiredException ex) {
                    // Custom authentication is never retried here and goes straight to the caller.
                    throw ex;
                } catch (IOException e) {
                    if (isCancelled())
                        return null;
                    // Other I/O errors are retried only while attempts remain and src.canRetry accepts
                    // the error.
                    if (tries == 2 || !src.canRetry(entry.uri, e)) {
                        // The wrapper adds the entry to the log, but the original exception is the
                        // one rethrown.
                        MediaBrowserApp.logException(new IOException(" Error loading MediaItem: " + entry, e), false);
                        throw e;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first image found among the children, in list order, and caches it under that
     * child. Auth, HTTP and other I/O errors on a child are logged or printed, and the search
     * moves on. With maxDepth 4 the calls go 4, 3, 2, 1, 0; at depth 0 image children are still
     * loaded but subfolders are skipped.
     */
    public final LoadedImage loadFromChildren(MediaItem entry, int maxBitmapSize, int maxDepth) throws IOException {
        entry.isFolder();
        MediaSource src = entry.source;
        boolean locked = false;
        try {
            // In restricted mode, slow sources are not searched at all.
            if (MediaBrowserApp.restrictedMode && src.isSlow())
                return null;
            // unlock() in the finally block is called only when lock() returned true here.
            synchronized (src) {
                if (!src.isConnected() && !isCancelled())
                    locked = src.lock(this, entry.uri, 1);
            }
            if (src.isConnected() && !isCancelled()) {
                MediaFolder children = entry.source.listChildren(this, entry.uri, LoadRequest.DEFAULT, false);
                if (children != null) {
                    for (MediaItem child : children.children) {
                        if (isCancelled())
                            return null;
                        try {
                            LoadedImage transactionResult;
                            // Children matching type mask 99 are loaded as images; folders are
                            // searched only while depth remains.
                            if (child.hasAnyType(99))
                                transactionResult = loadItem(child, maxBitmapSize);
                            else if (child.isFolder() && maxDepth > 0)
                                transactionResult = loadFromChildren(child, maxBitmapSize, maxDepth - 1);
                            else
                                transactionResult = null;
                            if (transactionResult != null) {
                                // The image is stored unlocked under the child and also returned
                                // to the caller.
                                MediaBrowserApp.imageCache.put(child, transactionResult, false);
                                return transactionResult;
                            }
                        } catch (OAuthRequiredException ex) {
                            ex.printStackTrace();
                        } catch (CustomAuthRequiredException ex) {
                            ex.printStackTrace();
                        } catch (UsernamePasswordAuthException ex) {
                            ex.printStackTrace();
                        } catch (MediaSourceBase.HttpException ex) {
                            ex.printStackTrace();
                        } catch (IOException e) {
                            // Other I/O errors on a child are logged and the next child is tried.
                            MediaBrowserApp.logException(e, false);
                        }
                    }
                }
            }
        } finally {
            if (locked)
                src.unlock();
        }
        return null;
    }

    /**
     * Copies the stream into a new temp file of the given cache type and returns it. Returns null
     * if cancelled before starting. Any failure deletes the partial file and is reported as
     * InterruptedIOException, DiskFullIOException or FileSaveException.
     */
    public final File saveStream(InputStream in, MediaItem entry, int cacheType) throws FileSaveException, InterruptedIOException {
        if (isCancelled())
            return null;

        File file = null;
        boolean saved = false;
        try {
            file = MediaBrowserApp.diskCache.createTempFile(cacheType, "");

            try (FileOutputStream out = new FileOutputStream(file)) {
                // Reuse a pooled buffer when one is free
                BufferPool pool = MediaBrowserApp.bufferPool;
                BufferPool.Buffer pooledBuffer;
                try {
                    // An empty free queue throws NoSuchElementException, and a new buffer is made
                    // instead.
                    pooledBuffer = pool.free.remove();
                } catch (NoSuchElementException e) {
                    pooledBuffer = pool.new Buffer();
                }
                // The buffer is closed by try-with-resources whether the copy finishes or fails.
                try (BufferPool.Buffer buf = pooledBuffer) {
                    int bytesRead;
                    while ((bytesRead = in.read(buf.bytes)) != -1) {
                        // Cancellation is checked after each read, so a download stops within one
                        // buffer.
                        if (isCancelled())
                            throw new InterruptedIOException();
                        out.write(buf.bytes, 0, bytesRead);
                    }
                    // Closing inside the try lets a failed final write surface as an IOException
                    // before saved is set; the second close from the outer try-with-resources does
                    // no harm for a FileOutputStream.
                    out.close();
                }
            }

            saved = true;
            return file;

        } catch (IOException e) {
            // InterruptedIOException is itself an IOException, so the cancellation thrown above
            // also lands here and is re-raised with the file path.
            if (isCancelled() && file != null) {
                throw new InterruptedIOException("download cancelled.  file=" + file.getPath());
            }
            // The limit is 30 MB, 31,457,280 bytes; below it the error becomes
            // DiskFullIOException.
            if (MediaBrowserApp.diskCache.getFreeSpace() < 30 * 1024 * 1024)
                throw new DiskFullIOException(file, entry.uri, e);
            throw new FileSaveException(file, entry.uri, e);
        } finally {
            // file is still null if creating the temp file failed, so there is nothing to delete.
            if (!saved && file != null)
                file.delete();
        }
    }

    /**
     * If a ".vd" file exists for the item's key in cache type 0, the frame is wrapped with it in a
     * PreparedImage, and doInBackground releases the frame after caching that wrapper. Otherwise
     * the frame itself is returned, and doInBackground does not release it.
     */
    public final LoadedImage applyDisplayTransform(LoadedImage frameImageResult) throws IOException {
        String key = item.cacheKey();
        if (key != null) {
            File preparedFile = MediaBrowserApp.diskCache.get(0, key, ".vd");
            if (preparedFile != null) {
                return new PreparedImage(frameImageResult, preparedFile);
            }
            MediaBrowserApp.diskCache.createTempFile(0, ".vd");
            frameImageResult.getBitmap();
            String screenPref = MediaBrowserApp.displayResolution;
            switch (screenPref) {
                case "UHD-1":
                case "UHD-2":
                default:
                    break;
            }
        }

        frameImageResult.getBitmap();
        return frameImageResult;
    }

    @Override
    public String toString() {
        // name is inherited from BackgroundTask.
        return name;
    }
}
