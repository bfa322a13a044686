package org.parceler;

/**
 * The result of the last playback in an external player, until the viewer's player takes it
 */
public final class ut {
    private static Boolean resume;

    /** Keeps the result: whether the slideshow goes on; the position reached (-1 unknown) is not needed */
    public static synchronized void a(Boolean resume, long position) {
        ut.resume = resume;
    }

    /** @return whether a result is waiting; it is taken */
    public static synchronized boolean b() {
        boolean waiting = resume != null;
        resume = null;
        return waiting;
    }
}
