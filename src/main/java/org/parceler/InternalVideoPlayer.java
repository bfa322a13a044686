/*
 * Plays one video at a time through MediaPlayer onto a SurfaceView or TextureView. show releases
 * the previous player and builds a new one. A local file is read from its descriptor and prepared
 * at once; any other source is served by the app's web server and prepared only when that service
 * connects. onPrepared fits the view to the video and starts it if start already asked, and
 * completion marks the video finished and calls the advance listener. The surface may appear
 * before or after the player, so both paths attach it.
 */
package org.parceler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.httpd.WebServerService;
import com.alsarix.MediaBrowser.sources.LocalFilesSource;
import com.alsarix.MediaBrowser.views.MediaViewer;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * The built-in video player on Android's MediaPlayer, drawn on a SurfaceView or a TextureView; it
 * asks to advance when the video has ended
 */
public class InternalVideoPlayer extends FrameLayout implements PlayerView, PlayerView.Seekable, SurfaceHolder.Callback, TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
        ServiceConnection {
    private final Point renderSize;
    private final boolean mute;
    private final View surfaceView;
    private Surface surface;
    private MediaPlayer player;
    /**
     * prepared guards the MediaPlayer calls that are illegal before preparation, playing records
     * the wish to play until then, and serving records a successful bind.
     */
    private boolean prepared, playing, finished, serving;
    private int buffered;
    private AdvanceListener listener;

    public InternalVideoPlayer(Context context, Point renderSize, boolean textureView, boolean mute) {
        super(context);
        this.renderSize = renderSize;
        this.mute = mute;
        setBackgroundColor(Color.BLACK);
        if (textureView) {
            surfaceView = new TextureView(context);
            ((TextureView) surfaceView).setSurfaceTextureListener(this);
        } else {
            surfaceView = new SurfaceView(context);
            ((SurfaceView) surfaceView).getHolder().addCallback(this);
        }
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    private void setSurface(Surface surface) {
        this.surface = surface;
        // A player that already exists switches surface at once, including to null when the
        // surface is destroyed; a later player picks up the stored surface in show.
        if (player != null)
            player.setSurface(surface);
    }

    private void release() {
        if (player != null)
            player.release();
        player = null;
        // Unbinding happens only after bindService returned true, since unbinding a connection
        // that was never bound throws.
        if (serving)
            getContext().unbindService(this);
        serving = false;
        // finished is left as it was, so isFinished still describes the last video until the next
        // show.
        prepared = playing = false;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public boolean fits(Point surfaceSize) {
        // Only an exact size match counts; a player built for another render size does not fit.
        return surfaceSize.equals(renderSize);
    }

    @Override
    public void runCommand(int command, DoneListener done) {
        if (command == HIDE)
            setPlaying(false);
        else if (command == RELEASE)
            release();
        if (done != null)
            done.onDone();
    }

    /** Opens the video: the file of a local source, else the source's content through the web server */
    @Override
    public void show(MediaViewer viewer, MediaItem item, LoadedImage image, AdvanceListener listener) throws Exception {
        // Releasing first frees the previous MediaPlayer and web-server binding when the view is
        // reused for the next item.
        release();
        this.listener = listener;
        finished = false;
        buffered = 0;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnBufferingUpdateListener(this);
        if (surface != null)
            player.setSurface(surface);
        if (!(item.source instanceof LocalFilesSource)) {
            // served by the app's web server, which reads the source off the main thread
            player.setDataSource(getContext(), MediaBrowserApp.playbackSession.serve(item));
            // prepareAsync is deferred to onServiceConnected, so the player fetches the video only
            // once the server runs.
            serving = getContext().bindService(new Intent(getContext(), WebServerService.class), this, Context.BIND_AUTO_CREATE);
            return;
        }
        try (InputStream in = item.source.openStream(null, item, 0, 0)) {
            // The stream is closed when the try block ends, and MediaPlayer keeps its own access
            // to the descriptor. The cast relies on a local source opening a FileInputStream.
            player.setDataSource(((FileInputStream) in).getFD());
        }
        player.prepareAsync();
    }

    /** The web server runs: the player may fetch the video */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The connection can arrive after release has cleared the player, and then there is
        // nothing to prepare.
        if (player != null)
            player.prepareAsync();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void start(BackgroundMusic backgroundMusic, long delay, boolean singleItem) {
        setPlaying(true);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (mute)
            mp.setVolume(0, 0);
        int width = mp.getVideoWidth(), height = mp.getVideoHeight();
        // A zero video size or an unlaid view leaves the surface at full size.
        if (width > 0 && height > 0 && getWidth() > 0 && getHeight() > 0) {
            // The video fits inside the view without cropping: 1920x1080 in a 1000x1000 view gives
            // scale 0.5208 and a 1000x563 surface, centred.
            float scale = Math.min((float) getWidth() / width, (float) getHeight() / height);
            surfaceView.setLayoutParams(new LayoutParams(Math.round(width * scale), Math.round(height * scale), Gravity.CENTER));
        }
        // A start that came before preparation only set playing, and it takes effect here.
        if (playing)
            mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finished = true;
        playing = false;
        if (listener != null)
            listener.onAdvance();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        buffered = percent;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void setPlaying(boolean play) {
        // Without a player, play is refused. Before preparation the wish is only recorded, so
        // onPrepared can honour it.
        playing = play && player != null;
        if (!prepared)
            return;
        if (play)
            player.start();
        else
            player.pause();
    }

    @Override
    public int getDuration() {
        // Before preparation the duration and position read 0 instead of querying MediaPlayer.
        return prepared ? player.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    @Override
    public int getBufferPercentage() {
        return buffered;
    }

    @Override
    public void seekTo(int position) {
        // A seek before preparation is dropped.
        if (prepared)
            player.seekTo(position);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        setSurface(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        setSurface(null);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // A TextureView provides a SurfaceTexture, which is wrapped in a Surface for MediaPlayer.
        setSurface(new Surface(texture));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        setSurface(null);
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
