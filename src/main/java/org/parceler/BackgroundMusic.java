/*
 * Plays a copy of the playlist's children as background music, optionally shuffled, starting in
 * the constructor. Each track gets a new MediaPlayer that prepares asynchronously; on preparing it
 * starts or pauses as playing says, and on completion it moves on to the next track, wrapping
 * around.
 */
package org.parceler;

import android.content.Context;
import android.media.MediaPlayer;

import com.alsarix.MediaBrowser.MediaBrowserApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Background music: plays the tracks of a playlist one after the other, round and round
 */
public class BackgroundMusic {
    /** Whether the music plays; applyPlaying() applies it */
    public boolean playing = true;
    private final Context context;
    private final List<MediaItem> tracks;
    private int next;
    private MediaPlayer player;
    private boolean prepared;

    public BackgroundMusic(Context context, MediaFolder playlist, boolean refreshPlaylist, boolean shuffle) {
        // The application context keeps no activity alive for as long as the music plays.
        this.context = context.getApplicationContext();
        // A copy, so shuffling leaves the playlist's own order alone.
        tracks = new ArrayList<>(playlist.children);
        if (shuffle)
            Collections.shuffle(tracks);
        playNext();
    }

    private void playNext() {
        stop();
        // An empty playlist leaves no player, and applyPlaying() then does nothing.
        if (tracks.isEmpty())
            return;
        player = new MediaPlayer();
        try {
            // The index wraps, e.g. with 3 tracks next 3 gives track 0.
            player.setDataSource(context, tracks.get(next++ % tracks.size()).uri);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    applyPlaying();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playNext();
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            // A failure is only logged; that player never prepares or completes, so no further
            // track follows.
            MediaBrowserApp.logException(e);
        }
    }

    /** Stops the music */
    public void stop() {
        if (player != null) {
            player.release();
            player = null;
            prepared = false;
        }
    }

    /** Plays or pauses, as d says */
    public void applyPlaying() {
        // Before preparation ends nothing is applied; onPrepared() applies the current playing
        // value later.
        if (player == null || !prepared)
            return;
        if (playing)
            player.start();
        else
            player.pause();
    }
}
