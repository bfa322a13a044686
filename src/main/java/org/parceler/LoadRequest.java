package org.parceler;

/**
 * The options of a load request
 */
public class LoadRequest {
    /** Cached results allowed, the item types to list and normal (256) or random (257) order */
    public static final LoadRequest DEFAULT = new LoadRequest(true, 103, 256);

    public final boolean useCache;
    public final int types;
    public final int order;

    public LoadRequest(boolean useCache, int types, int order) {
        this.useCache = useCache;
        this.types = types;
        this.order = order;
    }
}
