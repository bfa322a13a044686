package org.parceler;

/**
 * The result of the last playback in an external player, until the viewer's player takes it
 */
public final class ut {
    private static Boolean resume;
    private static long position = -1;

    /** Keeps the result: whether the slideshow goes on, and the position reached (-1 unknown) */
    public static synchronized void a(Boolean resume, long position) {
        ut.resume = resume;
        ut.position = position;
    }

    /** @return whether a result is waiting; it is taken */
    public static synchronized boolean b() {
        boolean waiting = resume != null;
        resume = null;
        return waiting;
    }
}
