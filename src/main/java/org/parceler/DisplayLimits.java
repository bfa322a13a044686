package org.parceler;

/**
 * Limits of the display
 */
public final class DisplayLimits {
    /** The largest side of a bitmap that can be drawn */
    public static int maxBitmapSide = 4096;
}
