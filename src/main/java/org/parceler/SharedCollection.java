package org.parceler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Finds the collection to show in the extras of an intent without "MediaItems"
 */
public final class SharedCollection {
    /** @return the Uri of the shared collection (EXTRA_STREAM), or null */
    public static Uri uriOf(Context context, Bundle extras) {
        Object stream = extras.get(Intent.EXTRA_STREAM);
        return stream instanceof Uri ? (Uri) stream : null;
    }
}
