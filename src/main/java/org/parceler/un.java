package org.parceler;

/**
 * Loads an item again after a sign-in
 */
public class un implements um.a {

    /** Receives the item to load */
    public interface a {
        void a(MediaItem newItem);
    }

    private final MediaItem item;
    private final a listener;

    public un(MediaItem item, a listener) {
        this.item = item;
        this.listener = listener;
    }

    @Override
    public void a() {
        listener.a(item);
    }
}
