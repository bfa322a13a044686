package org.parceler;

import android.net.Uri;

import com.alsarix.MediaBrowser.MediaBrowserApp;

/**
 * The position that an external player reached in the video of the playback session, so that
 * playing that video again goes on from there
 */
public final class ExternalPlayerPosition {
    private static Uri video;
    private static long position = -1;

    /** Keeps the result of the playback session's video: the position reached (-1 unknown) */
    public static synchronized void keep(Boolean resume, long position) {
        MediaItem item = MediaBrowserApp.playbackSession.getItem();
        video = item == null ? null : item.uri;
        ExternalPlayerPosition.position = position;
    }

    /** @return the position reached in the video when it was played last, else -1 */
    public static synchronized long positionOf(MediaItem item) {
        return item.uri.equals(video) ? position : -1;
    }
}
