package org.parceler;

/**
 * Loads an item again after a sign-in
 */
public class ItemRetry implements SignInHost.Retry {

    /** Receives the item to load */
    public interface Listener {
        void load(MediaItem newItem);
    }

    private final MediaItem item;
    private final Listener listener;

    public ItemRetry(MediaItem item, Listener listener) {
        this.item = item;
        this.listener = listener;
    }

    @Override
    public void retry() {
        listener.load(item);
    }
}
