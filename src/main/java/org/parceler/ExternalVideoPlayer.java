package org.parceler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.net.Uri;
import android.os.IBinder;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.core.MediaSourceBase;
import com.alsarix.MediaBrowser.views.ImagePlayerView;
import com.alsarix.MediaBrowser.views.MediaViewer;

/**
 * Plays a video in an external app: shows the video's picture and hands the video, served by
 * the app's web server, to the player that the settings chose (request code 2). Back from the
 * player, the slideshow goes on.
 */
public class ExternalVideoPlayer extends ImagePlayerView {
    /** The activity that starts the external player */
    public interface PlayerHost {
        /** Binds (or unbinds) the web server */
        void bindWebServer(ServiceConnection connection, boolean bind);

        /** Starts the player, after the web server if asked; @return whether it was started */
        boolean startPlayer(Intent intent, boolean startWebServer);
    }

    private final VideoPlayerType player;
    private MediaItem item;
    private PlayerHost host;
    private boolean bound;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public ExternalVideoPlayer(Context context, Point renderSize, VideoPlayerType player) {
        super(context, renderSize);
        this.player = player;
    }

    @Override
    public void show(MediaViewer viewer, MediaItem item, LoadedImage image, AdvanceListener listener) throws Exception {
        super.show(viewer, item, image, listener);
        this.item = item;
        this.host = viewer.getContext() instanceof PlayerHost ? (PlayerHost) viewer.getContext() : null;
    }

    @Override
    public void start(BackgroundMusic backgroundMusic, long delay, boolean singleItem) {
        play(true);
    }

    @Override
    public void runCommand(int command, PlayerView.DoneListener done) {
        if (command == RELEASE && bound && host != null) {
            host.bindWebServer(connection, false);
            bound = false;
        }
        super.runCommand(command, done);
    }

    /** Plays the video in the external player */
    public void play(boolean play) {
        if (item == null || host == null)
            return;
        Uri uri = MediaBrowserApp.playbackSession.serve(item);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, MediaSourceBase.mimeTypeOfFileName(item.title));
        if (player == VideoPlayerType.VLC)
            intent.setPackage("org.videolan.vlc");
        else if (player == VideoPlayerType.MX_PLAYER)
            intent.setPackage("com.mxtech.videoplayer.ad").putExtra("return_result", true);
        // Played again, the video goes on where the player left it (MX Player takes an int)
        long position = ExternalPlayerPosition.positionOf(item);
        if (position > 0 && player == VideoPlayerType.MX_PLAYER)
            intent.putExtra("position", (int) position);
        else if (position > 0)
            intent.putExtra("position", position);
        intent.putExtra("title", item.title);
        if (host.startPlayer(intent, true) && !bound) {
            host.bindWebServer(connection, true);
            bound = true;
        }
    }
}
