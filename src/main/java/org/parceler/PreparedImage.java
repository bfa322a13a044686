package org.parceler;

import java.io.File;

/**
 * A loaded image together with the file that was prepared for the display
 */
public class PreparedImage extends LoadedImage {
    public final File file;

    public PreparedImage(LoadedImage frame, File file) {
        super(frame.getBitmap(), frame.item);
        frame.retain();
        this.file = file;
    }
}
