package org.parceler;

import java.io.File;

/**
 * A loaded image together with the file that was prepared for the display
 */
public class zq extends tt {
    public final File a;

    public zq(tt frame, File file) {
        super(frame.c(), frame.item);
        frame.b();
        this.a = file;
    }
}
