package org.parceler;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder: an item that holds other items
 */
public class MediaFolder extends MediaItem {
    /** The children */
    public List<MediaItem> children = new ArrayList<>();
    /** Changed since it was last saved */
    public boolean dirty;

    public MediaFolder(MediaSource source, Uri uri, String title, long timestamp) {
        super(source, uri, title, 0, timestamp);
    }

    /** Adds a child */
    public void addChild(MediaItem item) {
        children.add(item);
        dirty = true;
    }

    @Override
    public MediaFolder copy() {
        MediaFolder copy = (MediaFolder) super.copy();
        copy.children = new ArrayList<>();
        return copy;
    }

    @Override
    public boolean isFolder() {
        return true;
    }
}
