package org.parceler;

import android.net.Uri;

/**
 * A recommended program: its Uri, its row in the TV channel (-1 for a notification) and the file
 * of its picture
 */
public class RecommendedProgram {
    public final Uri uri;
    public final long rowId;
    public final String fileName;

    public RecommendedProgram(Uri programUri, long rowId, String fileName) {
        this.uri = programUri;
        this.rowId = rowId;
        this.fileName = fileName;
    }
}
