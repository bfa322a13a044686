package com.alsarix.MediaBrowser;

import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;

import java.util.function.Supplier;

/** Waits for the app's background tasks, running the main looper meanwhile */
public final class Background {
    static {
        // Robolectric's native graphics looks up its NIO classes on their first use, and aborts the
        // JVM when that first use is a worker's decode with an exception pending: use them here first
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }

    private Background() {
    }

    /** @return the first non-null value of the supplier, within 10 s */
    public static <T> T waitFor(Supplier<T> value) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            T result = value.get();
            if (result != null)
                return result;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out");
        return null;
    }
}
