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
public class x11 {
    private final Context context;

    public x11(Context context, RecommendationsService service) {
        this.context = context;
    }

    public void a(File dropped) {
        Iterator<u11> recent = MediaBrowserApp.appState.f.iterator();
        while (recent.hasNext()) {
            u11 program = recent.next();
            if (dropped.getName().equals(program.b)) {
                recent.remove();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && program.a != -1)
                    context.getContentResolver().delete(ContentUris.withAppendedId(TvContract.PreviewPrograms.CONTENT_URI, program.a), null, null);
            }
        }
    }
}
