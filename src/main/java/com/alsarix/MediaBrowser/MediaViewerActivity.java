/*
 * Full-screen viewer that loads a folder's media items and shows them as a slideshow, with overlay
 * controls, touch, joystick and key input, and hand-off to external video players. onCreate reads
 * the intent extras into ViewerState, applies preferences and starts authentication. onLoadContent
 * picks a cached MediaFolder or a fallback MediaSource and runs a FolderLoader; its listener
 * builds a MediaItemIterator, installs it in the MediaViewer and calls startSlideshow. Later, the
 * viewer's getNextIterator callback starts a second loader and polls it under lock. pendingResult
 * carries an external player's outcome from onActivityResultReceived into startSlideshow, and
 * onStop cancels every query and loader and closes the viewer.
 */
package com.alsarix.MediaBrowser;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;
import com.alsarix.MediaBrowser.core.activity.AuthenticationActivity;
import com.alsarix.MediaBrowser.httpd.WebServerService;
import com.alsarix.MediaBrowser.recommendations.RecommendationsService;
import com.alsarix.MediaBrowser.views.MediaViewer;
import com.alsarix.MediaBrowser.views.MediaViewerOverlay;
import com.alsarix.MediaBrowser.views.MetaDataViewer;

import java.lang.ref.WeakReference;

import org.parceler.CollectionLoader;
import org.parceler.LoadRequest;
import org.parceler.LoadedImage;
import org.parceler.MediaItem;
import org.parceler.MediaItemIterator;
import org.parceler.MediaFolder;
import org.parceler.MediaSource;
import org.parceler.VideoPlayerType;
import org.parceler.ExternalPlayerPosition;
import org.parceler.ExternalVideoPlayer;
import org.parceler.PlayerView;
import org.parceler.ImageStyle;
import org.parceler.wq;
import org.parceler.ExternalPlayerResult;
import org.parceler.SharedCollection;
import org.parceler.FolderLoader;
import org.parceler.BackgroundTask;
import org.parceler.yh;
import org.parceler.Utils;

/**
 * Displays images, do fancy animations and do auto reload
 */
public class MediaViewerActivity extends AuthenticationActivity implements MediaViewerOverlay.OverlayEventListener, ExternalVideoPlayer.PlayerHost {

    private final String tag = getClass().getSimpleName();
    /**
     * Source of the shown items: either the source of the cached MediaFolder, or one built by
     * wq.sourceFor, in which case usingFallbackSource is set and onStop releases it.
     */
    private MediaSource mediaItems;
    private MediaViewerOverlay overlay;
    private MediaViewer mediaViewer;
    /**
     * The FolderLoader in flight, or null. getNextIterator relies on null to decide between
     * starting a new load and polling the current one, so every consumer sets it back to null
     * after using its result.
     */
    private FolderLoader loader;
    private AudioManager audioManager;
    /**
     * Handle of the reload query started after the settings screen returns; onStop cancels it.
     */
    private BackgroundTask resourceHandle;
    /**
     * Three states: null means no external player has returned; true or false is the value of
     * ExternalPlayerResult.mayContinue, which startSlideshow uses once to decide whether autoplay
     * resumes and then clears.
     */
    private Boolean pendingResult;
    /**
     * Listener handed to the viewer in onPrepareContent; onDestroy drops it along with the viewer.
     */
    private MediaViewer.ImageViewerListener viewerEvents;
	/**
	 * From the "randomize_images" preference; selects the sort argument 257 instead of 256 in
	 * every LoadRequest and reload query.
	 */
	private boolean randomizeImages;
	/**
	 * Stays null on TV devices, so dispatchTouchEvent then passes touches straight to the
	 * superclass.
	 */
	private GestureDetector gestureDetector;
	/**
	 * Kept from applySettings because every MediaItemIterator.create call needs it.
	 */
	private VideoPlayerType videoPlayer;
	/**
	 * Milliseconds, derived from the minutes in the "refresh_interval" preference; 0 when that
	 * preference is unset.
	 */
	private long refreshInterval;
	/**
	 * Set only when onLoadContent had to build its own source; onStop then releases mediaItems.
	 */
	private boolean usingFallbackSource;
    /**
     * getNextIterator holds this while it reads, creates or replaces loader.
     */
    final private Object lock;
    /**
     * The "always_keep_screen_on" preference; when true, setKeepScreenOn(false) leaves the window
     * flag in place.
     */
    private boolean keepScreenOn;

	/**
	 * Filled from the intent extras in onCreate, overwritten from the bundle in
	 * onRestoreInstanceState, and written back to the bundle in onSaveInstanceState.
	 */
	@SuppressWarnings("all")
    //This is the object representing this activity state
    //it is stored on the bundle to the instance state
    final private ViewerState state;

	/**
	 * The lock and state are created before the anonymous listener. The listener reads the
	 * activity's fields each time it is called, not when it is built, so values set later in
	 * onCreate and applySettings are what it sees.
	 */
	public MediaViewerActivity() {
		super(true, true, null);
		lock = new Object();
		state = new ViewerState();

		viewerEvents = new MediaViewer.ImageViewerListener() {
            @Override
            public void onImageShown(MediaItem item, LoadedImage mediaMetaData) {
                // Copies the fields into locals so that every use in this callback refers to the
                // same overlay and viewer.
                MediaViewerOverlay overlay = MediaViewerActivity.this.overlay;
                MediaViewer viewer = mediaViewer;
                overlay.metaDataViewer.bindMetaData(mediaMetaData);
                // Stores the shown item's Seekable player, or null, so the overlay's seek controls
                // follow the current item.
                overlay.mediaPlayer = viewer.getPlayer(PlayerView.Seekable.class);
                // The TV button shows only on TV devices and only when item.source.c() is false.
                boolean showTvButton = MediaBrowserApp.isTvDevice() && !item.source.c();
                overlay.btnPurchase.setVisibility(showTvButton ? View.VISIBLE : View.GONE);
                // Refreshes the controls only when they are already shown, so a new image never
                // makes a hidden overlay appear.
                if (overlay.isControlsShown()) {
                    overlay.showControls(viewer);
                }
            }

            @Override
            public void onNoImages() {
                MediaViewer.showNoImagesError(MediaViewerActivity.this);
            }

            @Override
            public MediaItemIterator getPreviousIterator() {
                // No earlier batch is offered, so the viewer gets no replacement iterator when
                // moving backwards.
                return null;
            }

            @Override
            public MediaItemIterator getNextIterator() {
                // Works in two phases. The first call starts a loader and returns null. Later
                // calls return null until loader.loaded holds children; then they return a new
                // iterator and drop the loader. Example: call 1 creates the loader and returns
                // null; call 2 sees loaded null and returns null; call 3 sees a folder with 12
                // children, returns a new iterator on the current item and sets loader to null, so
                // call 4 starts a fresh load.
                synchronized (lock) {
                    if (loader == null) {
                        //First time request for more images
                        LoadRequest opts =
                                new LoadRequest(false, 103,

                                        randomizeImages ? 257 : 256);

                        // No callback is passed here, unlike in onLoadContent. Results are picked
                        // up by polling loader.loaded on later calls.
                        loader = new FolderLoader(mediaItems, state.itemsUri, opts, MediaViewerActivity.this, null);
                    } else {
                        // A null or empty result leaves the viewer on its present iterator,
                        // because the method falls through to return null.
                        MediaFolder newMediaItems = loader.loaded;
                        if (newMediaItems != null && newMediaItems.children.size() > 0 &&
                                mediaViewer != null) {
                            //Try to keep same item position on the viewer
                            // otherwise, we will return to the first media item
                            Uri sourceUri = null;
                            // With no current image, sourceUri stays null and the new iterator
                            // starts at its first item.
                            MediaItem current = mediaViewer.getCurrentImage();
                            if (current != null)
                                sourceUri = current.uri;
                            // The loader is cancelled and cleared before the iterator is built, so
                            // the next call starts a new load and does not re-read this result.
                            loader.cancel();
                            loader = null;

                            //And start a new iterator
                            return MediaItemIterator.create(
                                    MediaViewerActivity.this,
                                    videoPlayer,
                                    newMediaItems,
                                    sourceUri,
                                    refreshInterval);
                        }
                    }
                }
                return null;
            }
        };
	}

    /**
     * Returns the raw axis value only when it lies outside the device's flat zone, and 0
     * otherwise. Example: with flat 0.05, a value of 0.03 gives 0 and -0.4 gives -0.4. It also
     * gives 0 when the device reports no range for this axis on the event's source.
     */
    private static float getAxisMagnitude(MotionEvent event, InputDevice device, int axis) {
        InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());
        // Ignore values inside the axis' flat (dead) zone
        if (range != null) {
            float flat = range.getFlat();
            float value = event.getAxisValue(axis);
            if (Math.abs(value) > flat) {
                return value;
            }
        }
        return 0;
    }

    /**
     * Starts the media viewer
     *
     * @param parentContext   Context of parent activity
     * @param selectedItem    The media item whose content is shown
     * @param selectedImage   An optional image to select first
     * @param start           Start the slideshow ?
     * @param startRecommendationService Request the next recommendation when the viewer starts
     * @return new intent that will start the Media Viewer Activity
     */
    public static Intent createIntent(Context parentContext,
                                               MediaItem selectedItem,
                                               Uri selectedImage, boolean start, boolean startRecommendationService
                                              ) {

        // Only strings and booleans travel in the intent. onCreate parses "MediaItems" back into a
        // URI, so these key names must match the ones read there and in onRestoreInstanceState.
        Intent mediaViewerIntent = new Intent(parentContext, MediaViewerActivity.class);
        mediaViewerIntent.putExtra("MediaItems", selectedItem.uri.toString());
        mediaViewerIntent.putExtra("Run", start);
        mediaViewerIntent.putExtra("getNextRec", startRecommendationService);
        // When no image is given the extra is left out, so onCreate reads a null selectedImage and
        // the iterator starts at its first item.
        if(selectedImage != null)
            mediaViewerIntent.putExtra("SelectedImage", selectedImage.toString());
        return mediaViewerIntent;
    }

    /**
     * Starts the media viewer when selectedItem has already been translated into MediaItems
     *
     * @param activity   Parent activity
     * @param mediaItem  the selected item is loaded as an item inside mediaItems
     * @param selectedImage selected image Uri
     * @param start Autostart the Slideshow
     */
    public static void startWithItem(Activity activity, MediaFolder mediaItem, Uri selectedImage, boolean start) {

        //keeps the loaded items available to the viewer activity
        MediaBrowserApp.mediaItemCache.put(-1 ,mediaItem);

        // The intent carries the folder's URI, which onLoadContent passes to
        // mediaItemCache.get(-1, ...) to find the folder stored just above.
        Intent mediaViewerIntent = createIntent(activity, mediaItem,
                selectedImage, start,false);
        // Request code 1 belongs to the caller. Inside this activity, 1 is the settings screen and
        // 2 is an external player, and onActivityResultReceived switches on those codes.
        activity.startActivityForResult(mediaViewerIntent, 1);
    }

    @SuppressWarnings("SameParameterValue")
    public static void start(Activity activity, MediaItem item
    ) {
        // Nothing is cached here. onLoadContent uses the cache only if it already holds an entry
        // for this URI, and otherwise falls back to wq.sourceFor.
        Intent mediaViewerIntent = createIntent(activity, item,
                null, true, false);
        activity.startActivityForResult(mediaViewerIntent, 1);
    }

    /**
     * Shows a toast and changes the screen-on flag only on a real change of mode. Setting the mode
     * it already has skips both, but still reapplies the mode and updates the icon. Example:
     * starting with a delay of 4000 formats that delay through Utils.formatDuration into the start
     * message.
     */
    private void setAutoAdvance(boolean start) {

        if (mediaViewer.autoAdvance && !start) {
            Toast.makeText(this, this.getString(R.string.imv_StopAnimation), Toast.LENGTH_SHORT).show();
			setKeepScreenOn(false);
        } else if (!mediaViewer.autoAdvance && start) {
            String msg = this.getString(randomizeImages ?
                    R.string.imv_StartRandomAnimation :
                    R.string.imv_StartAnimation);
            msg = String.format(msg, Utils.formatDuration(mediaViewer.getAnimationDelay(), false));
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			setKeepScreenOn(true);
        }

        // Runs in every case, so the viewer mode and the play/pause icon never drift apart.
        mediaViewer.setAutoAdvanceMode(start);

        overlay.updatePlayPauseIcon(mediaViewer);
    }

    /**
     * Forwards a zoom to the current item's Zoomable player. It returns false when the item has
     * none, so callers can tell whether the input was consumed.
     */
    private boolean dispatchMotion(final float scale, final boolean flingLeft, final boolean flingRight) {

        final PlayerView.Zoomable controller = mediaViewer.getPlayer(PlayerView.Zoomable
                .class);

        if (controller != null) {
            controller.zoom(scale, flingLeft, flingRight);
            return true;
        }
        return false;
    }

    /**
     * Forwards a pan of dx, dy to the current Zoomable player; it returns false when there is
     * none.
     */
    private boolean dispatchScroll(final int dx, final int dy) {
        final PlayerView.Zoomable controller = mediaViewer.getPlayer(PlayerView.Zoomable
                .class);
        if (controller != null) {
            controller.pan(dx, dy);
            return true;
        }
        return false;
    }

    /*
     * Keeps the screen on while the slideshow runs, unless the settings always keep it on
     */
    private void setKeepScreenOn(boolean on) {
        // Turning on always adds the flag. Turning off clears it only when the setting does not
        // ask to keep the screen on permanently.
        if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return;
        }
        if (!keepScreenOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /*
	 * Sets media viewer overlay status (visible or hidden)
	 */
    private void setOverlayVisible(boolean visible) {
        // Both views are null before onCreate finds them and after onDestroy clears them, so calls
        // in those windows do nothing.
        if (overlay == null || mediaViewer == null)
            return;
        // Only the values 2 (visible) and 0 (hidden) are used here; onBackPressed treats any state
        // other than 0 as visible.
        overlay.setOverlayState(visible ? 2 : 0, mediaViewer);
    }

    private void refreshOverlay() {
        if (overlay == null || mediaViewer == null)
            return;
        // Lets the overlay move on to its next state; a single tap and DPAD down both end up here.
        overlay.advanceState(mediaViewer);
    }

    /**
     * Does nothing when the current item has no Zoomable player.
     */
    private void invokeSelection() {

        final PlayerView.Zoomable controller = mediaViewer.getPlayer(PlayerView.Zoomable.class);
        if (controller != null) {
            controller.invokeSelection();
        }
    }

    /**
     * False whenever the current item has no Zoomable player. Back, DPAD and fling handling branch
     * on this value.
     */
    private boolean isActionActive() {
        final PlayerView.Zoomable controller = mediaViewer.getPlayer(PlayerView.Zoomable.class);
        return controller != null && controller.isActionActive();
    }

    /*
     * Shows the first item and restores the play state
     */
    private void startSlideshow() {
        // The saved direction is applied before the first item is shown.
        mediaViewer.setDX(state.direction);
        setOverlayVisible(true);
        // In the normal path the first item is shown with animation and autoplay follows
        // state.run.
        if (pendingResult == null) {
            mediaViewer.showAt(0, true);
            setAutoAdvance(state.run);
            return;
        }
        //Returning from an external player
        mediaViewer.showAt(0, false);
        setAutoAdvance(state.run && pendingResult);
        pendingResult = null;
    }

	/**
	 * Reads each preference in turn and pushes it into the viewer, overlay and fields. A single
	 * catch covers every step, so the first exception skips all later settings. Example: a
	 * non-numeric "animation_speed" makes Integer.valueOf throw, and the border style, video
	 * player, randomize flag, screen flag, EXIF names, brightness and refresh interval all keep
	 * their earlier values.
	 */
	private void applySettings() {

        try {

            MediaBrowserApp.loadPreferences(this);

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

			boolean shuffleTracks = settings.getBoolean("shuffle_music", false);
			mediaViewer.setShuffleAudioTracks(shuffleTracks);
			boolean playMusic = settings.getBoolean("background_music", true);
			mediaViewer.setEnableBackgroundMusic(playMusic);

			// The preference is stored as a string, hence the parse; the default "4000" is passed
			// to setAnimationDelay.
			int delay = Integer.valueOf(settings.getString("animation_speed", "4000"));
			mediaViewer.setAnimationDelay(delay);

			mediaViewer.setBorderStyle(settings.getString("picture_frame_style2", ImageStyle.DEFAULT_FRAME));
			mediaViewer.setEffectStyle(settings.getString("image_effect_style", ImageStyle.DEFAULT_EFFECT));

            String value = settings.getString("animation_style", MediaViewer.randomStyleLabel);
            mediaViewer.setAnimationStyle(MediaViewer.AnimationStyle.fromName(value));

			//Video player
			value = settings.getString("video_player",null);
			videoPlayer = VideoPlayerType.fromSetting(value);
			boolean mute = settings.getBoolean("mute_video",false);
			mediaViewer.setVideoPlayer(videoPlayer,mute);

			randomizeImages = settings.getBoolean("randomize_images", false);
			keepScreenOn = settings.getBoolean("always_keep_screen_on",false);
			// Applies the permanent setting at once. When it is false and a slideshow is running,
			// this clears the flag that setAutoAdvance(true) added.
			setKeepScreenOn(keepScreenOn);

			MetaDataViewer.ExifFieldNames names = new MetaDataViewer.ExifFieldNames(settings);

			overlay.setExifFiledNames(names);

			// Brightness is forced to full only when the option is on; turning it off leaves the
			// window's current brightness as it is.
			boolean brightness = settings.getBoolean("screen_brightness_100", true);
			if (brightness) {
				WindowManager.LayoutParams layout = getWindow()
						.getAttributes();
				layout.screenBrightness = 1F;
				getWindow().setAttributes(layout);
			}

            // Minutes to milliseconds. Example: "5" gives 5 * 60 * 1000 = 300000, and the default
            // "0" gives 0.
            refreshInterval = Long.parseLong(settings.getString("refresh_interval", "0")) * 60 * 1000;

        } catch (Exception e) {
            MediaBrowserApp.logException(e);
        }
    }

	/**
	 * Played after every handled key and every horizontal fling.
	 */
	private void playClickSound() {
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 0.2f);
    }


    @Override
    public final void onActivityResultReceived(int requestCode, int resultCode, Intent data) {
        super.onActivityResultReceived(requestCode, resultCode, data);
        switch(requestCode) {
            case 1: //Settings
                applySettings();
                //Must recreate an image enumerator
                MediaItemIterator iterator = mediaViewer.getMediaItemIterator();
                // Without an iterator there is nothing to re-query, so only the settings
                // themselves are reapplied.
                if(iterator != null) {
                    //Generate an query using new settings
                    final int sortOrder = randomizeImages ?
                            257 :
                            256;
                    // Remembers the current item so that MediaItemIterator.Reload can select it
                    // again once the re-sorted query returns.
                    Uri imageToSelectAfterQuery = iterator.current().uri;

                    resourceHandle = iterator.query.load(null,
                            sortOrder,
                            new MediaItemIterator.Reload(iterator, imageToSelectAfterQuery));
                    // The interval is pushed into the existing iterator as well, because the query
                    // result is applied to that same iterator.
                    iterator.setRefreshInterval(refreshInterval);
                }
                break;

            case 2://External player
                // data may be null; the result is still passed to mayContinue, and the position
                // then stays -1.
                pendingResult = ExternalPlayerResult.mayContinue(data);
                long resultPos = -1;

                //Read the playback position reported by the external player
                if(data != null) {
                    // Only two result actions are understood. One reports the position as a long
                    // under "extra_position" and the other as an int under "position"; any other
                    // action leaves -1.
                    if("org.videolan.vlc.player.result".equals(data.getAction()))
                        resultPos = data.getLongExtra("extra_position", -1);
                    else if("com.mxtech.intent.result.VIEW".equals(data.getAction()))
                        resultPos = data.getIntExtra("position", -1);
                }

                // Keeps the continue flag and the position for the next playback, then stops the
                // web server service that startPlayer started and ends the playback session.
                ExternalPlayerPosition.keep(pendingResult,resultPos);

                //now we can stop the service
                stopService(new Intent(MediaBrowserApp.getAppContext(),
                        WebServerService.class));
                MediaBrowserApp.playbackSession.end();
                break;
        }
    }

    @Override
    public final void bindWebServer(ServiceConnection connection, boolean bind) {
        if(bind)
            bindService(new Intent(MediaBrowserApp.getAppContext(), WebServerService.class),
                    connection, Context.BIND_AUTO_CREATE);
        else
            unbindService(connection);
    }

    //Run an action after launching the web server
    @Override
    public final boolean startPlayer(final Intent intent, boolean bind) {

        if(mediaViewer == null)
            return false;

        //First launch the Web Server Service here
        //it will serve any requests made from a WiFi device
        if(bind) {
            Intent serverIntent = new Intent(MediaBrowserApp.getAppContext(), WebServerService.class);
            // On API 26 and above, with useForegroundService set, the service is started as a
            // foreground service; in every other case a plain startService is used.
            if(MediaBrowserApp.useForegroundService) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(serverIntent);
                else
                    startService(serverIntent);
            } else {
                startService(serverIntent);
            }
        }

        // The Handler is bound to the calling thread's looper. The launch runs 500 ms after the
        // service start request, and uses request code 2 so its result reaches the external player
        // case in onActivityResultReceived.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    startActivityForResult(intent, 2);
                } catch (Exception exception) {
                    Toast.makeText(MediaViewerActivity.this,
                            R.string.error_starting_external_viewer, Toast.LENGTH_LONG).show();
                    MediaBrowserApp.logException(exception);
                }
            }
        }, 500/*ms*/);

        return true;
    }

    @Override
    public final void onOverlayAction(int id) {
        switch (id) {

            case 0: //Close
                finish();
                break;

            case 1:
                setOverlayVisible(true);
                mediaViewer.showAt(-1,true);
                break;

            case 2:
                setOverlayVisible(true);
                mediaViewer.showAt(1,true);
                break;

            case 3: //Play / pause
            {
                final PlayerView.Seekable controller = mediaViewer.getPlayer(
                        PlayerView.Seekable.class
                );

                final ExternalVideoPlayer controllerWithNoPause = mediaViewer.getPlayer(ExternalVideoPlayer.class);

                // A play/pause player takes priority over a non-Seekable ExternalVideoPlayer. Only when neither
                // exists does the key toggle the slideshow itself.
                if (controller != null) {
                    //Toggle play / pause
                    boolean newPlayState = !controller.isPlaying();
                    controller.setPlaying(newPlayState);
                    overlay.updatePlayPauseIcon(mediaViewer);
                } else if (controllerWithNoPause != null) {
                    //Here pause is not allowed because controller has no toggle ability
                    controllerWithNoPause.play(true);
                    overlay.updatePlayPauseIcon(mediaViewer);
                } else {
                    // Toggling the slideshow also flips the overlay: starting it hides the overlay
                    // and stopping it shows the overlay.
                    boolean auto = mediaViewer.autoAdvance;
                    if (auto) {
                        setAutoAdvance(false);
                        setOverlayVisible(true);
                    } else {
                        setAutoAdvance(true);
                        setOverlayVisible(false);
                    }
                }
            }
            break;

            case 8: //Settings
                setOverlayVisible(false);
                // Request code 1 sends the result to onActivityResultReceived, which reapplies the
                // settings and re-queries the items.
                startActivityForResult(new Intent("player", null, this,
						PreferencesActivity.class), 1);
                break;

            case 7: //Background music
                setOverlayVisible(true);
                // The setting is toggled only in the viewer; the "background_music" preference is
                // not written, so the next applySettings restores the stored value.
                mediaViewer.setEnableBackgroundMusic(!mediaViewer.getEnableBackgroundMusic());
                overlay.updateAudioButton(mediaViewer);
            break;

			case 6:
				//share current image
				setOverlayVisible(false);
				yh.a(this,MediaViewer.currentMediaName);
				break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
		if (gestureDetector != null) {
			if ( gestureDetector.onTouchEvent(ev) )
				return true;
		}

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public final void onPrepareContent() {

        super.onPrepareContent();
        //Setup imageViewer
        mediaViewer.start(this, this, getDisplayMode());
        mediaViewer.setImageViewerEvent(viewerEvents);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override // Activity
    public void finish() {
        if (mediaViewer != null) {
            final MediaItem foundItem = mediaViewer.getCurrentImage();
            if (foundItem != null) {
                Intent retr = new Intent();
                retr.putExtra("SelectedImage", foundItem.uri.toString());
                setResult(RESULT_OK, retr);
            }
        }
        super.finish();
    }

    /**
     * Starts loading the media items shown by the viewer
     */
    @Override
    public final void onLoadContent() {

        super.onLoadContent();
        try {

            LoadRequest opts = new LoadRequest(true, 103,
                    randomizeImages ? 257 :
                            256);

            //See if cached items were passed into this activity using the application context
            MediaFolder mediaItems = MediaBrowserApp.mediaItemCache.get(-1 ,state.itemsUri);
            if (mediaItems != null) {
                this.mediaItems = mediaItems.source;
            } else {
                //Using fallback datasource
                this.mediaItems = wq.sourceFor (state.itemsUri);
                usingFallbackSource = true;
            }

            //Start search for media items
            loader = new FolderLoader(this.mediaItems,state.itemsUri,
                    opts,this,new CollectionLoader.Listener() {
                @Override
                public void onLoadFailed(MediaItemNotFoundException e, LoadRequest opts) {
                    //No items
                    MediaBrowserApp.logException(e);
                    // A folder that cannot be found closes the viewer instead of showing an empty
                    // screen.
                    finish();
                }

                @Override
                public void onLoaded(MediaFolder mediaItems, LoadRequest opts) {
                    // onStop sets loader to null and onDestroy sets mediaViewer to null, so a
                    // result that arrives after either is dropped.
                    if (MediaViewerActivity.this.mediaViewer != null && loader != null) {
                        //Must replace the iterator inside ImageViewer
                        //using the already created MediaItemIterator

                        Uri theUri = null;
                        if (state.selectedImage != null)
                        {
                            theUri = Uri.parse(state.selectedImage);
                        }

                        // The iterator is positioned on the image chosen in the intent or restored
                        // from the bundle; a null URI starts at its first item.
                        MediaItemIterator iterator =
                                MediaItemIterator.create(
                                        MediaViewerActivity.this,
                                        videoPlayer,
                                        mediaItems,
                                        theUri, refreshInterval);

                        if(iterator != null) {
                            MediaViewerActivity.this.mediaViewer.setMediaItemIterator(iterator);
                            startSlideshow();
                        } else {
                            Toast.makeText(MediaViewerActivity.this,R.string.error_no_images,
                                    Toast.LENGTH_LONG).show();
                            finish();
                        }

                        //Cleanup
                        loader.cancel();
                        loader = null;
                    }
                }
            });
        } catch (InstantiationException e) {
            // Thrown while building the source or the loader; the viewer cannot continue, so it
            // closes.
            MediaBrowserApp.logException(e);
            finish();
        }
    }//end onLoadContent

    /**
     * Called when the user presses the Back key
     */
    @Override
	public void onBackPressed() {

		boolean overlayIsVisible = overlay.state != 0;

        //This is for DPAD support, allow user stop a selection if he
        //selects stuff using the dpad cursor
        if (isActionActive()) {
            invokeSelection();
            return;
        }

		if (overlayIsVisible) {
			//Hide the overlay first
			setOverlayVisible(false);
		} else {
			finish();
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Reads the items to show from the starting intent
     *
     * @param savedInstanceState saved state, if any
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        yh.b();
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        // Used for the key click sounds
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setContentView(R.layout.activity_media_viewer);

		// Touch gestures are set up only on non-TV devices; TV devices rely on onKeyDown.
		if (!MediaBrowserApp.isTvDevice()) {
			gestureDetector = new GestureDetector(this,
                    new GestureListener(this, getResources().getDisplayMetrics()));
		}

		mediaViewer = (MediaViewer) findViewById(R.id.imageViewer);

		String selectedItem = extras.getString("MediaItems");
        if (selectedItem != null) {
			state.itemsUri = Uri.parse(selectedItem);
            state.selectedImage = extras.getString("SelectedImage");
            state.run = extras.getBoolean("Run");
            //Play forwards or backwards, initially always forward
            state.direction = extras.getInt("Direction",1);
        } else {
            //Resolve the items from the extras
            state.itemsUri = SharedCollection.uriOf(this, extras);
            state.run = true;
            state.direction = 1;
        }

        // Both intent forms can leave the URI null, and nothing can be loaded without it.
        if (state.itemsUri == null) {
            finish();
            return;
        }

        //Start service
        if(MediaBrowserApp.recommendationsEnabled) {
            //Prepare the next recommendation
            MediaBrowserApp.appState.onShown(this, state.itemsUri, null);
            // A new recommendation is requested only when recommendations are enabled and the
            // intent asked for one; createIntent's last argument sets that extra.
            if (extras.getBoolean("getNextRec")) RecommendationsService.requestUpdate();
        }

		overlay = (MediaViewerOverlay) findViewById(R.id.mediaController);
		overlay.setEventListener(this);

        applySettings();

        startAuthentication(true);
    }

    @Override
    public void onDestroy() {

        //cleanup
        if (mediaItems !=null) {
            mediaItems = null;
        }

        if (mediaViewer != null) {
            mediaViewer.release();
            mediaViewer = null;
            viewerEvents = null;
        }
		gestureDetector = null;
        audioManager = null;

        if (overlay != null) {
            if (overlay.handler != null) {
                overlay.handler.removeCallbacksAndMessages(null);
                overlay.handler = null;
            }

            if (overlay.metaDataViewer != null) {
                overlay.metaDataViewer.clearValues();
                overlay.metaDataViewer = null;
            }

            overlay.btnPlayPause = null;
            overlay.toolbarContainer = null;
            overlay.seekBar = null;
            overlay.currentTimeView = null;
            overlay.remainingTimeView = null;
            overlay.btnPurchase = null;
            overlay.eventListener = null;
            overlay.mediaPlayer = null;
            overlay = null;
        }

        super.onDestroy();
    }

    /**
     * Called by system when a joystick event has been recorded
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {

        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {

            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                final InputDevice device = event.getDevice();
                boolean hasEvent = false;

                // Get joystick position.
                // The second joystick's RZ axis is used for zooming.
                float x = getAxisMagnitude(event, device, MotionEvent.AXIS_X);
                float y = getAxisMagnitude(event, device, MotionEvent.AXIS_Y);
                float actionScale = getAxisMagnitude(event,device,MotionEvent.AXIS_RZ);

                if (Math.abs(x) > 0.1f || Math.abs(y) > 0.1f) {
                    //Prevent AutoPlay getting in the way
                    setAutoAdvance(false);
                    //Now scroll image
                    hasEvent = dispatchScroll(
                            (int) (x * -50.0f),
                            (int) (y * -50.0f)
                    );
                }

                //The RZ axis zooms the image in or out
                if (Math.abs(actionScale) > 0.1f) {
                    setAutoAdvance(false);
                    hasEvent |= dispatchMotion(
                            //Inverted directions
                            1.0f - actionScale * 0.15f,
                            false,
                            false
                    );
                }

                if (hasEvent)
                    return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    @Override // Activity
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (super.onKeyDown(keyCode, event))
            return true;

        boolean isOver = overlay.isControlsShown();
		boolean handled = false;

		if (!isOver) {
            //Overlay is not visible the user can use keys to control the slideShow

			if (keyCode == KeyEvent.KEYCODE_MENU) {
                playClickSound();
                setOverlayVisible(true);
                return true;

            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (MediaBrowserApp.mediaKeysEnabled) {
                    setAutoAdvance(!mediaViewer.autoAdvance);
                    handled = true;
                }

            } else if (keyCode == KeyEvent.KEYCODE_BUTTON_A ||
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER
            ) {
                //Play or pause, must dispatch this event to its responder
                PlayerView.Playable controller = mediaViewer.getPlayer(PlayerView.Playable.class);
				// A Playable player takes the key as play/pause; otherwise the key ends the
				// slideshow and zooms any Zoomable player.
				if (controller != null) {
					//Toggles play / pause
					final boolean play = !controller.isPlaying();
                    controller.setPlaying(play);
				} else {
					setOverlayVisible(false);
					setAutoAdvance(false);
					// Without a Playable player, the overlay is hidden, the slideshow stops and the
					// motion goes to a Zoomable player, if there is one.
					dispatchMotion(1.5f, true, true);
				}

				handled = true;

            } else if (keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR) {
                invokeSelection();
                handled = true;

            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                if (MediaBrowserApp.mediaKeysEnabled) {
                    setAutoAdvance(true);
                    mediaViewer.showAt(-1,true);
                    handled = true;
                }

            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                if (MediaBrowserApp.mediaKeysEnabled) {
                    setAutoAdvance(true);
                    mediaViewer.showAt(1,true);
                    handled = true;
                }

            } else if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
                setAutoAdvance(false);
                mediaViewer.showAt(-1,true);
                handled = true;

            } else if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
                setAutoAdvance(false);
                mediaViewer.showAt(1,true);
                handled = true;

            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // While a zoom selection is active the DPAD pans the image by 300 in the given
                // axis; otherwise each DPAD key runs its own overlay or navigation action.
                if (isActionActive()) {
                    //Scroll the image
                    dispatchScroll(0, 300);
                } else {
                    setOverlayVisible(true);
                }

                handled = true;

            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (isActionActive()) {
                    //Scroll the image
                    dispatchScroll(0, -300);
                } else {
                    refreshOverlay();
                }

                handled = true;

            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (isActionActive()) {
                    //Scroll the image
                    dispatchScroll(300, 0);
                } else {
                    setAutoAdvance(false);
                    mediaViewer.showAt(-1,true);
                }

                handled = true;

            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (isActionActive()) {
                    //Scroll the image
                    dispatchScroll(-300, 0);
                } else {
                    setAutoAdvance(false);
                    mediaViewer.showAt(1,true);
                }

                handled = true;
            }
        } //end if isOver == false

        if (handled)
            playClickSound();

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {

        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        /*When this method is called, PIP is active (or accessing its close event)
        so we hide the viewer controls */
        if (mediaViewer != null) {
            mediaViewer.trialMessageHidden = isInPictureInPictureMode;

            // The trial notice is hidden in picture-in-picture and shown again on exit while the
            // source is not unlocked.
            if (isInPictureInPictureMode) {
                mediaViewer.trialModeView.setVisibility(View.INVISIBLE);
            } else if (mediaViewer.getCurrentImage() != null && !mediaViewer.getCurrentImage().source.c()) {
                mediaViewer.trialModeView.setVisibility(View.VISIBLE);
            }
            mediaViewer.viewSwitcher.getCurrentView();
        }
        if (isInPictureInPictureMode) {
            setOverlayVisible(false);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
		state.run = savedInstanceState.getBoolean("Run");
        state.selectedImage = savedInstanceState.getString("SelectedImage");
        state.direction = savedInstanceState.getInt("Direction",1);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is killed and restarted.
        if (mediaViewer != null) {
            MediaItem photo = mediaViewer.getCurrentImage();
            if (photo != null) {
                state.selectedImage = photo.uri.toString();
                state.run = mediaViewer.autoAdvance;
                state.direction = mediaViewer.getDX();

                savedInstanceState.putString("SelectedImage", state.selectedImage);
                savedInstanceState.putBoolean("Run", state.run);
                savedInstanceState.putInt("Direction",state.direction);
            }
        }
    }

    /**
     * Called after onPause
     */
    @Override
    public void onStop() {

        //Stop queries
        if (resourceHandle != null) {
            resourceHandle.cancel();
            resourceHandle = null;
        }

        if (mediaViewer != null) {
            mediaViewer.setImageViewerEvent(null);
            mediaViewer.close();
        }

        if (loader != null) {
            loader.cancel();
            loader = null;
        }

        //Release the fallback source if it was created here
        if(usingFallbackSource)
            mediaItems.release();

        super.onStop();
    }

	@Override // Activity
	public boolean onTrackballEvent(MotionEvent event) {
        if (overlay.isControlsShown())
            setOverlayVisible(true);
        return super.onTrackballEvent(event);
    }

    @Override
    public void onUserLeaveHint() {

        super.onUserLeaveHint();

        if (mediaViewer == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Rational aspectRatio = new Rational(4, 3);
                PictureInPictureParams.Builder pipBuilder = new PictureInPictureParams
                        .Builder();

                pipBuilder.setAspectRatio(aspectRatio);
                enterPictureInPictureMode(pipBuilder.build());
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    final static class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * A weak reference lets the activity be collected while the detector still holds this
         * listener, so every callback checks for a null activity first.
         */
        private final WeakReference<MediaViewerActivity> activityRef;
        //Minimum velocity to consider a valid fling action
        private final int minVelocity;
        //Minimum movement for an action to occur (else this is a scroll)
        private final int minDistance;
        private final int dominanceThreshold;

        /**
         * The thresholds scale with densityDpi / 160. Example at 480 dpi: minDistance 480,
         * dominanceThreshold 600 and minVelocity 900.
         */
        GestureListener(MediaViewerActivity activity, DisplayMetrics dm) {
            activityRef = new WeakReference<>(activity);
            int ppi = dm.densityDpi;
            //Thresholds scaled by the screen density
            minDistance = (int) (ppi * 160 / 160.0F);
            dominanceThreshold = (int) (ppi * 200 / 160.0F);
            minVelocity = (int) (ppi * 300 /
                    160.0F);
        }

        @Override // GestureDetector#OnGestureListener
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			final MediaViewerActivity theActivity = activityRef.get();
			if (theActivity == null || theActivity.mediaViewer == null)
				return false;

			try {
                float deltaX = e1.getX() - e2.getX();
                float deltaY = e1.getY() - e2.getY();
                float XVelocity = Math.abs(velocityX);
                float YVelocity = Math.abs(velocityY);

                //Gestures are limited by dominance factor: a horizontal fling
                //must not move too far vertically and the other way round
                boolean dominantX = Math.abs(deltaX) > dominanceThreshold;
                boolean dominantY = Math.abs(deltaY) > dominanceThreshold;
				final boolean playingSlideshow = theActivity.isActionActive();

				if (dominantY==false && deltaX > minDistance
                        && XVelocity > minVelocity) {

                    //Swipe left (next image)
                    theActivity.setAutoAdvance(false);
					theActivity.playClickSound();
                    theActivity.mediaViewer.showPosition( 1, MediaViewer.AnimationStyle.SLIDE,true);

                } else if (dominantY == false && -deltaX > minDistance
                        && XVelocity > minVelocity) {
                    //Swipe right (previous image)
                    theActivity.setAutoAdvance(false);
					theActivity.playClickSound();
                    theActivity.mediaViewer.showPosition(-1,
                            MediaViewer.AnimationStyle.SLIDE,true);

                } else if (dominantX == false && deltaY > minDistance
                        && YVelocity > minVelocity
						&& !playingSlideshow ) {
                    //Swipe up (show overlay)
                    theActivity.setOverlayVisible(/*visible*/true);

                } else if (dominantX == false && -deltaY > minDistance
                        && YVelocity > minVelocity
						&& !playingSlideshow ) {
                    //Swipe down (hide overlay)
                    theActivity.setOverlayVisible(false);
                }
            } catch (Exception e) {
            }
            return false;
        }

        @Override // GestureDetector#OnGestureListener
        public boolean onSingleTapConfirmed(MotionEvent e) {
            MediaViewerActivity theActivity = activityRef.get();
            if (theActivity == null || theActivity.mediaViewer == null)
                return false;
            theActivity.refreshOverlay();
            return true;
        }
    }

	/**
	 * The run flag, direction and selected image also round-trip through the instance-state
	 * bundle; itemsUri comes only from the intent. direction is 1 (forwards) unless the intent or
	 * the bundle gives another value.
	 */
	final class ViewerState {
		boolean run;
        int direction; //Move forwards or backwards
		String selectedImage;
		Uri itemsUri;
	}
}
