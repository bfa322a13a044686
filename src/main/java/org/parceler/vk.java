package org.parceler;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.alsarix.MediaBrowser.views.MediaViewer;

/**
 * The built-in video player; it asks to advance when the video has ended
 */
public class vk extends VideoView implements vm, vm.d {
    private final Point renderSize;
    private boolean finished;
    private b listener;

    public vk(Context context, Point renderSize, boolean textureView, final boolean mute) {
        super(context);
        this.renderSize = renderSize;
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                if (mute)
                    player.setVolume(0, 0);
            }
        });
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                finished = true;
                if (listener != null)
                    listener.a();
            }
        });
    }

    @Override
    public boolean a() {
        return finished;
    }

    @Override
    public boolean a(Point surfaceSize) {
        return surfaceSize.equals(renderSize);
    }

    @Override
    public void a(int command, a done) {
        if (command == HIDE)
            pause();
        else if (command == RELEASE)
            stopPlayback();
        if (done != null)
            done.a();
    }

    @Override
    public void a(MediaViewer viewer, tw item, tt image, b listener) {
        this.listener = listener;
        finished = false;
        setVideoURI(item.i);
    }

    @Override
    public void a(xj backgroundMusic, long delay, boolean singleItem) {
        start();
    }

    @Override
    public boolean c() {
        return isPlaying();
    }

    @Override
    public void a(boolean play) {
        if (play)
            start();
        else
            pause();
    }

    @Override
    public void a(int position) {
        seekTo(position);
    }
}
