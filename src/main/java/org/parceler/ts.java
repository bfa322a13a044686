package org.parceler;

/**
 * The options of a load request
 */
public class ts {
    /** Cached results allowed, the item types to list and normal (256) or random (257) order */
    public static final ts b = new ts(true, 103, 256);

    public final boolean a;
    public final int c;
    public final int d;

    public ts(boolean useCache, int types, int order) {
        this.a = useCache;
        this.c = types;
        this.d = order;
    }
}
