/*
 * Keeps the recent programs in step with a picture cache: when a cached file is deleted, every
 * recent program that names that file leaves the shared app-state list, and on Android O and later
 * its preview program row is deleted from the TV provider.
 */
package org.parceler;

import android.content.ContentUris;
import android.content.Context;
import android.media.tv.TvContract;
import android.os.Build;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.recommendations.RecommendationsService;

import java.io.File;
import java.util.Iterator;

/**
 * Told when a picture of the recommendations is dropped: its program leaves the channel and the
 * recent programs
 */
public class DroppedPictureListener {
    private final Context context;

    public DroppedPictureListener(Context context, RecommendationsService service) {
        this.context = context;
    }

    public void onDropped(File dropped) {
        // An explicit iterator lets matching entries be removed while walking the shared list, and
        // the loop goes on after a match, so every program naming the file is removed.
        Iterator<RecommendedProgram> recent = MediaBrowserApp.appState.recentPrograms.iterator();
        while (recent.hasNext()) {
            RecommendedProgram program = recent.next();
            if (dropped.getName().equals(program.fileName)) {
                recent.remove();
                // Preview programs exist only from API level O, and a rowId of -1 is skipped
                // because there is no provider row to delete.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && program.rowId != -1)
                    context.getContentResolver().delete(ContentUris.withAppendedId(TvContract.PreviewPrograms.CONTENT_URI, program.rowId), null, null);
            }
        }
    }
}
