package org.parceler;

import android.net.Uri;

/**
 * A recommended program: its Uri, its row in the TV channel (-1 for a notification) and the file
 * of its picture
 */
public class u11 {
    public final Uri c;
    public final long a;
    public final String b;

    public u11(Uri programUri, long rowId, String fileName) {
        this.c = programUri;
        this.a = rowId;
        this.b = fileName;
    }
}
