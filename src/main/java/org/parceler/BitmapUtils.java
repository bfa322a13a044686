package org.parceler;

import android.graphics.Bitmap;

/**
 * Bitmap helpers
 */
public class BitmapUtils {

    /** Blurs a mutable bitmap in place: a box blur of the radius, across and then down */
    public static void blur(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        blur(pixels, w, h, 1, w, radius);
        blur(pixels, h, w, w, 1, radius);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** Averages each line of n pixels, step apart, over the window; the lines are stride apart */
    private static void blur(int[] pixels, int n, int lines, int step, int stride, int radius) {
        int[] line = new int[n];
        for (int l = 0; l < lines; l++) {
            int start = l * stride;
            for (int i = 0; i < n; i++)
                line[i] = pixels[start + i * step];
            for (int i = 0; i < n; i++) {
                int from = Math.max(0, i - radius), to = Math.min(n - 1, i + radius);
                int a = 0, r = 0, g = 0, b = 0;
                for (int j = from; j <= to; j++) {
                    int p = line[j];
                    a += p >>> 24;
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                }
                int count = to - from + 1;
                pixels[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | b / count;
            }
        }
    }
}
