package org.parceler;

/**
 * Limits of the display
 */
public final class dv {
    /** The largest side of a bitmap that can be drawn */
    public static int a = 4096;
}
