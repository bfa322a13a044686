/*
 * Drives a media viewer's overlay through four states (hidden, tilted, controls and metadata),
 * showing a toolbar, a seek bar and a MetaDataViewer as each state requires. Button clicks become
 * integer action codes passed to an OverlayEventListener, and seek bar drags seek the attached
 * PlayerView.Seekable. A Handler that holds the overlay weakly runs two timed messages: one hides
 * the overlay after four seconds without input, and the other refreshes the seek bar and time
 * labels on playback second boundaries. The mediaPlayer field is read when the controls are shown
 * and when the next state is chosen, so it needs to be assigned before those calls.
 */
package com.alsarix.MediaBrowser.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alsarix.MediaBrowser.R;

import java.lang.ref.WeakReference;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;
import net.steamcrafted.materialiconlib.MaterialIconView;

import org.parceler.MediaItemIterator;
import org.parceler.PlayerView;
import org.parceler.Utils;

public class MediaViewerOverlay extends FrameLayout
{

    /**
     * The values are consecutive so advanceState can step by one: hidden, tilted, controls,
     * metadata, then back to hidden.
     */
    private static final int STATE_HIDDEN = 0;
    private static final int STATE_TILTED = 1;
    private static final int STATE_CONTROLS = 2;
    private static final int STATE_METADATA = 3;

    /**
     * Message codes handled by OverlayHandler.handleMessage: one hides the overlay, the other
     * refreshes playback progress and schedules the next refresh.
     */
    private static final int MESSAGE_HIDE_CONTROLS = 1;
    private static final int MESSAGE_UPDATE_PROGRESS = 2;

    /**
     * Milliseconds without user input after which a pending hide message sets the overlay to the
     * hidden state.
     */
    private static final int MAX_AUTOHIDE_TIMEOUT = 4000;

    private View rootView;
    public ViewGroup toolbarContainer;
    private Drawable rootBackground;

    public MetaDataViewer metaDataViewer;

    public ViewGroup seekbarContainer;
    public MaterialIconView btnPlayPause;
    public MaterialIconView btnPurchase;
    public MaterialIconView btnAudio;
    public SeekBar seekBar;
    /**
     * True while the user drags the seek bar; the progress message returns early while it is set,
     * so timed refreshes do not move the thumb under the finger.
     */
    private boolean seekTracking;
    public TextView currentTimeView;
    public TextView remainingTimeView;

    /**
     * Holds one of the STATE_ constants; setOverlayState assigns it only after applying the new
     * views, so code called during the change still sees the previous state.
     */
    public int state;
    public OverlayHandler handler;
    /**
     * Null for media without a seekable player; showControls then hides the seek bar and time
     * labels, and setOverlayState allows the metadata states only while it is null.
     */
    public PlayerView.Seekable mediaPlayer;

    // May be null until setEventListener is called.
    public OverlayEventListener eventListener;

    /**
     * Maps the clicked view's id to an OverlayEventListener action code and passes it on, but only
     * once a listener has been set.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public final void onClick(View v)
        {
            if (eventListener != null)
            {
                // An id that no case matches leaves -1, and that value is still passed to the
                // listener.
                int action = -1;

                switch (v.getId())
                {
                    case R.id.btnClose:
                        action = OverlayEventListener.ACTION_CLOSE;
                        break;
                    case R.id.btnNavBack:
                        action = OverlayEventListener.ACTION_SKIP_BACK;
                        break;
                    case R.id.btnNavFwd:
                        action = OverlayEventListener.ACTION_SKIP_FWD;
                        break;
                    case R.id.btnPlayPause:
                        action = OverlayEventListener.ACTION_PLAY_PAUSE;
                        break;
                    case R.id.btnPurchase:
                        action = OverlayEventListener.ACTION_PURCHASE;
                        break;
                    case R.id.btnAudio:
                        action = OverlayEventListener.ACTION_AUDIO;
                        break;
                    case R.id.btnOptions:
                        action = OverlayEventListener.ACTION_OPTIONS;
                        break;
                }

                eventListener.onOverlayAction(action);
            }
        }
    };

    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
        {
            // updateProgress also calls setProgress, which triggers this callback; returning on
            // non-user changes keeps timed refreshes from seeking the player.
            if (!fromUser)
                return;

            if (mediaPlayer != null)
            {
                long duration = mediaPlayer.getDuration();
                // Seek bar progress is in thousandths of the duration: a duration of 120000 ms and
                // progress 250 give 30000 ms. The multiplication is done in long before dividing.
                long newPosition = (duration * progress) / 1000L;
                mediaPlayer.seekTo((int) newPosition);
            }

            // Each user seek restarts the four-second hide timer so the controls stay up while the
            // user scrubs.
            scheduleAutoHide(true);
        }

        @Override
        public final void onStartTrackingTouch(SeekBar bar)
        {
            seekTracking = true;
            // Drops any queued refresh for the length of the drag; onStopTrackingTouch starts the
            // refresh loop again.
            handler.removeMessages(MESSAGE_UPDATE_PROGRESS);
        }

        @Override
        public final void onStopTrackingTouch(SeekBar bar)
        {
            seekTracking = false;
            scheduleProgressUpdate();
        }
    };

    public MediaViewerOverlay(Context context)
    {
        super(context);
        initViews(context);
    }

    public MediaViewerOverlay(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    public MediaViewerOverlay(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Inflates the overlay layout into this view, wires every button to the shared click listener,
     * and leaves the overlay hidden in STATE_HIDDEN.
     */
    private void initViews(Context context)
    {
        inflate(context, R.layout.media_viewer_overlay, this);

        rootView = findViewById(R.id.root);
        // The original background is kept so the controls state can restore it after the tilted
        // and metadata states have cleared it.
        rootBackground = rootView.getBackground();

        metaDataViewer = findViewById(R.id.metaDataViewer);

        toolbarContainer = findViewById(R.id.toolbarContainer);
        seekbarContainer = findViewById(R.id.seekbarContainer);

        btnPurchase = findViewById(R.id.btnPurchase);
        btnPurchase.setOnClickListener(clickListener);

        ((ImageView) findViewById(R.id.btnClose)).setOnClickListener(clickListener);
        ((ImageView) findViewById(R.id.btnNavBack)).setOnClickListener(clickListener);
        ((ImageView) findViewById(R.id.btnNavFwd)).setOnClickListener(clickListener);
        ((ImageView) findViewById(R.id.btnOptions)).setOnClickListener(clickListener);

        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnPlayPause.setOnClickListener(clickListener);
        btnPlayPause.requestFocus();

        btnAudio = findViewById(R.id.btnAudio);
        btnAudio.setOnClickListener(clickListener);

        seekBar = findViewById(R.id.seekBar);
        // A maximum of 1000 gives thousandth-of-duration resolution; a key increment of 10 moves
        // the thumb one percent per D-pad press.
        seekBar.setMax(1000);
        seekBar.setKeyProgressIncrement(10);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        currentTimeView = findViewById(R.id.seekBarTimeCurrent);
        remainingTimeView = findViewById(R.id.seekBarTimeRemaining);

        handler = new OverlayHandler(this);

        setVisibility(GONE);
        state = STATE_HIDDEN;
    }

    /**
     * Compares the requested visibility with the previous state, read through isControlsShown
     * before setOverlayState records the new one. Showing needs a non-null MediaViewer, so the
     * hide message, which passes null, can only hide.
     */
    private void setControlsVisible(MediaViewer mediaViewer, boolean shown)
    {
        if (handler == null)
            return;

        boolean actuallyShown = isControlsShown();
        if (shown && !actuallyShown && mediaViewer != null)
        {
            showControls(mediaViewer);
            btnPlayPause.requestFocus();
        }
        else if (!shown && actuallyShown)
        {
            toolbarContainer.setVisibility(GONE);
            seekbarContainer.setVisibility(GONE);
            handler.removeMessages(MESSAGE_UPDATE_PROGRESS);
        }

        // Showing arms the hide timer again, while hiding only cancels any pending hide.
        scheduleAutoHide(shown);
    }

    private void scheduleAutoHide(boolean firstTimeout)
    {
        // Removing first ensures at most one hide message is queued; passing false leaves the
        // timer cancelled.
        handler.removeMessages(MESSAGE_HIDE_CONTROLS);
        if (firstTimeout)
        {
            handler.postDelayedMessage(MESSAGE_HIDE_CONTROLS, MAX_AUTOHIDE_TIMEOUT);
        }
    }

    /**
     * Static and given the overlay so the handler can call it. Returns the player position in ms
     * so the caller can align the next refresh, or 0 when there is no player.
     */
    private static long updateProgress(MediaViewerOverlay overlay)
    {
        PlayerView.Seekable mediaPlayer = overlay.mediaPlayer;
        if (mediaPlayer == null)
        {
            overlay.seekBar.setProgress(0);
            return 0;
        }

        long position = mediaPlayer.getCurrentPosition();
        long duration = mediaPlayer.getDuration();

        // A duration of zero or less skips the bar update, which avoids division by zero, but the
        // time labels are still written.
        if (duration > 0)
        {
            // With position 45000 and duration 180000 this gives 250. The buffer percentage (0 to
            // 100) is multiplied by 10 to fit the same 0 to 1000 range.
            long pos = 1000L * position / duration;
            overlay.seekBar.setProgress((int) pos);

            long percent = mediaPlayer.getBufferPercentage();
            overlay.seekBar.setSecondaryProgress((int) (percent * 10));
        }

        // Remaining time is passed as position minus duration, which is zero or negative while
        // position is within duration.
        int remaining = (int) (position - duration);
        overlay.remainingTimeView.setText(Utils.formatDuration(remaining, true));
        overlay.currentTimeView.setText(Utils.formatDuration((int) position, true));

        return position;
    }

    private void scheduleProgressUpdate()
    {
        // Sent with no delay; from then on the handler reschedules the refresh itself after each
        // update.
        handler.sendEmptyMessage(MESSAGE_UPDATE_PROGRESS);
    }

    /**
     * Applies the requested state to the views, after first substituting a state when metadata
     * can't be shown, and then stores the state actually applied.
     */
    @SuppressWarnings("all")
    public final void setOverlayState(int inputState, MediaViewer mediaViewer)
    {
        int newState = inputState;

        // Without a visible MetaDataViewer, or while a player is attached, the metadata-only states are skipped
        boolean skipMetaData = (metaDataViewer.getVisibility() != VISIBLE) || (mediaPlayer != null);
        // A request for tilted becomes controls and one for metadata becomes hidden, so
        // advanceState then goes from hidden to controls and back to hidden.
        if (skipMetaData)
        {
            switch (newState)
            {
                case STATE_TILTED:
                    newState = STATE_CONTROLS;
                    break;

                case STATE_METADATA:
                    newState = STATE_HIDDEN;
                    break;
            }
        }

        switch (newState)
        {
            case STATE_HIDDEN:
                setVisibility(GONE);
                setControlsVisible(mediaViewer, false);
                break;

            // Tilted and metadata apply the same views; they differ only in the stored state,
            // which decides where advanceState goes next.
            case STATE_TILTED:
                setVisibility(VISIBLE);
                rootView.setBackground(null);
                metaDataViewer.setBackgroundVisible(true);
                setControlsVisible(mediaViewer, false);
                break;

            case STATE_CONTROLS:
                setVisibility(VISIBLE);
                rootView.setBackground(rootBackground);
                metaDataViewer.setBackgroundVisible(false);
                setControlsVisible(mediaViewer, true);
                break;

            case STATE_METADATA:
                setVisibility(VISIBLE);
                rootView.setBackground(null);
                metaDataViewer.setBackgroundVisible(true);
                setControlsVisible(mediaViewer, false);
                break;

        }

        state = newState;
    }

    public final void advanceState(MediaViewer mediaViewer)
    {
        // From controls (2) this gives metadata (3); from metadata (3) the value 4 wraps back to
        // hidden.
        int newState = (state + 1);
        if (newState >= 4)
            newState = STATE_HIDDEN;

        setOverlayState(newState, mediaViewer);
    }

    public final boolean isControlsShown()
    {
        return state == STATE_CONTROLS;
    }

    /**
     * Makes the toolbar visible, and the seek bar and time labels only when a player is attached,
     * then refreshes the play/pause and audio buttons from the viewer.
     */
    public final void showControls(MediaViewer mediaViewer)
    {
        toolbarContainer.setVisibility(VISIBLE);

        boolean hasPlayer = (mediaPlayer != null);
        int playerVisibility = hasPlayer ? VISIBLE : GONE;

        seekBar.setEnabled(hasPlayer);
        seekbarContainer.setVisibility(playerVisibility);

        currentTimeView.setVisibility(playerVisibility);
        remainingTimeView.setVisibility(playerVisibility);

        // Starts the self-rescheduling refresh loop. The loop ends when the controls are hidden or
        // a drag begins, since both remove the queued message.
        if (hasPlayer)
            scheduleProgressUpdate();

        updatePlayPauseIcon(mediaViewer);
        updateAudioButton(mediaViewer);
    }

    public final void updatePlayPauseIcon(MediaViewer mediaViewer)
    {
        // Falls back to the viewer's autoAdvance flag when it has no seekable player; a player's
        // isPlaying result takes precedence.
        boolean playing = mediaViewer.autoAdvance;
        PlayerView.Seekable player = mediaViewer.getPlayer(PlayerView.Seekable.class);
        if (player != null)
            playing = player.isPlaying();

        if (playing)
            btnPlayPause.setIcon(MaterialDrawableBuilder.IconValue.PAUSE);
        else
            btnPlayPause.setIcon(MaterialDrawableBuilder.IconValue.PLAY);
    }

    public final void updateAudioButton(MediaViewer mediaViewer)
    {
        MediaItemIterator iterator = mediaViewer.getMediaItemIterator();
        // The audio button appears only when the viewer has an iterator with a playlist; its
        // colour shows whether background music is on (white) or off (gray).
        boolean hasAudioTracks = iterator != null && iterator.playlist != null;

        btnAudio.setVisibility(hasAudioTracks ? VISIBLE : GONE);

        boolean bgMusicOn = mediaViewer.getEnableBackgroundMusic();
        if (bgMusicOn)
            btnAudio.setColor(Color.WHITE);
        else
            btnAudio.setColor(Color.GRAY);
    }

    @Override
    @SuppressWarnings("all")
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Any key while the controls are shown restarts the four-second hide timer, so D-pad
        // navigation keeps them up; the event is still dispatched as usual.
        if (state == STATE_CONTROLS)
        {
            handler.removeMessages(MESSAGE_HIDE_CONTROLS);
            handler.postDelayedMessage(MESSAGE_HIDE_CONTROLS, MAX_AUTOHIDE_TIMEOUT);
        }

        return super.dispatchKeyEvent(event);
    }

    public void setEventListener(OverlayEventListener eventListener)
    {
        this.eventListener = eventListener;
    }

    public void setExifFiledNames(MetaDataViewer.ExifFieldNames fieldNames)
    {
        metaDataViewer.setExifTagFieldNames(fieldNames);
    }

    public interface OverlayEventListener
    {
        int ACTION_CLOSE = 0;
        int ACTION_SKIP_BACK = 1;
        int ACTION_SKIP_FWD = 2;
        int ACTION_PLAY_PAUSE = 3;
        int ACTION_PURCHASE = 6;
        int ACTION_AUDIO = 7;
        int ACTION_OPTIONS = 8;

        void onOverlayAction(int action);
    }

    /**
     * Holds the overlay through a WeakReference, so delayed messages do not keep a discarded
     * overlay reachable; once it is collected, messages are ignored.
     */
    public static final class OverlayHandler extends Handler
    {
        private final WeakReference<MediaViewerOverlay> viewerRef;

        OverlayHandler(MediaViewerOverlay holder)
        {
            viewerRef = new WeakReference<>(holder);
        }

        //region Utility Methods
        final void postDelayedMessage(int what, int delay)
        {
            sendMessageDelayed(obtainMessage(what), delay);
        }
        //endregion

        @Override
        public final void handleMessage(Message msg)
        {
            final MediaViewerOverlay holder = viewerRef.get();
            if (holder == null)
                return;

            switch (msg.what)
            {
                case MESSAGE_HIDE_CONTROLS:
                    // Passes a null viewer, which is enough for hiding because setControlsVisible
                    // only needs the viewer to show controls.
                    holder.setOverlayState(STATE_HIDDEN, null);
                    break;

                case MESSAGE_UPDATE_PROGRESS:
                    // Returns without rescheduling; onStopTrackingTouch restarts the loop when the
                    // drag ends.
                    if (holder.seekTracking)
                        return;

                    long pos = updateProgress(holder);
                    // Waits until the next whole second of playback: at position 12300 the delay
                    // is 700 ms, and at 0 it is 1000 ms, so the time labels change on second
                    // boundaries.
                    postDelayedMessage(MESSAGE_UPDATE_PROGRESS, (int) (1000L - (pos % 1000L)));
                    break;
            }
        }
    }
}
