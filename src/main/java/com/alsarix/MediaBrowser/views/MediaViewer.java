/*
 * Shows media items full-screen by alternating two PlayerView children of a view switcher: one is
 * displayed while the other receives the next item. showPosition steps the MediaItemIterator,
 * navigate picks and applies in/out animations, loadAndShow takes the item from the shared image
 * cache or loads it asynchronously, and showImage and displayPlayer hide the old player, fit a
 * suitable player into the hidden slot and switch to it. Auto-advance runs through the players'
 * advance callback back into showAt, while preloadNeighbours warms the cache in the current step
 * direction. Load and display failures go through scheduleLoad, which retries with the next item
 * or falls back to an empty state. start must run before items are shown because it adds the two
 * child views; close and release tear the viewer down.
 */
package com.alsarix.MediaBrowser.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.alsarix.MediaBrowser.BroadcastReceivers.HdmiBroadcastReceiver;
import com.alsarix.MediaBrowser.DayDream;
import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.MediaViewerActivity;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;
import com.alsarix.MediaBrowser.util.BitmapLoaderAsyncTask;
import com.alsarix.MediaBrowser.util.MyViewSwitcher;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import org.parceler.LoadedImage;
import org.parceler.MediaItem;
import org.parceler.MediaItemIterator;
import org.parceler.MediaFolder;
import org.parceler.DisplayImage;
import org.parceler.VideoPlayerType;
import org.parceler.SignInHost;
import org.parceler.ItemRetry;
import org.parceler.AnimatedImagePlayer;
import org.parceler.InternalVideoPlayer;
import org.parceler.ExternalVideoPlayer;
import org.parceler.PlayerView;
import org.parceler.ImagePlayer;
import org.parceler.KenBurnsPlayer;
import org.parceler.MessagePlayer;
import org.parceler.DisplayImagePlayer;
import org.parceler.ImageStyle;
import org.parceler.BackgroundMusic;
import org.parceler.BackgroundTask;
import org.parceler.yh;
import org.parceler.DisplayInfo;
import org.parceler.Utils;

public class MediaViewer extends FrameLayout implements HdmiBroadcastReceiver.Listener
{
	private final String logTag = this.getClass().getSimpleName();

	/**
	 * Set by loadAndShow on a cache miss and read by the trial-mode click handler installed in
	 * start; being static, it is shared by every viewer instance.
	 */
	public static String currentMediaName;

	public static final String randomStyleLabel = AnimationStyle.RANDOM.toString();

	/**
	 * The first three constants are not concrete transitions: navigate replaces both RANDOM values
	 * with a concrete style, and NONE is used for display without animation. NONE and each
	 * concrete style have an entry in animationSets.
	 */
	public enum AnimationStyle
	{
		NONE,
		RANDOM,
		RANDOM_WITHOUT_KENBURNS,
		SLIDE,
		FADE,
		SLOWFADE,
		KENBURNS,
		FLYIN,
		FLYINOUT,
		CAROUSEL,
		HSPACE;

		/**
		 * An unknown or null name makes valueOf throw, which is swallowed, so any unparsable name
		 * falls back to SLIDE.
		 */
		public static AnimationStyle fromName(final String name)
		{
			try
			{
				return MediaViewer.AnimationStyle.valueOf(name);
			}

			catch (final Exception ignored)
			{
			}

			return SLIDE;
		}
	}

	/**
	 * Holds the four animations a style needs: the forward in/out pair and the reverse pair used
	 * when stepping backwards.
	 */
	static final class ViewAnimations
	{
		final Animation inAnimation;
		final Animation outAnimation;
		final Animation reverseInAnimation;
		final Animation reverseOutAnimation;

		ViewAnimations(final Context context, final int in, final int out, final int rin, final int rout)
		{
			this.inAnimation = loadAnimation(context, in);
			this.outAnimation = loadAnimation(context, out);
			// When the reverse resource equals the forward one, the same Animation object is
			// shared instead of loading a second copy.
			this.reverseInAnimation = (in == rin) ? this.inAnimation : loadAnimation(context, rin);
			this.reverseOutAnimation = (out == rout) ? this.outAnimation : loadAnimation(context, rout);
		}

		private static Animation loadAnimation(final Context context, final int resID)
		{
			final Animation animation = AnimationUtils.loadAnimation(context, resID);
			// Fast animations halve each duration with integer division, for example a 600 ms fade
			// runs for 300 ms.
			if (MediaBrowserApp.useFastAnimations())
				animation.setDuration(animation.getDuration() / 2);
			return animation;
		}

		/**
		 * Called from applyAnimations before each reuse and during release, so a finished
		 * animation starts again from its beginning.
		 */
		public final void resetAnimations()
		{
			this.inAnimation.reset();
			this.outAnimation.reset();
			this.reverseInAnimation.reset();
			this.reverseOutAnimation.reset();
		}
	}

	/**
	 * Players call onAdvance when their display time ends or playback finishes. The viewer moves
	 * on in stepDirection only if auto-advance is on or the current player reports it has
	 * finished, so in manual mode an image stays up while a finished video still advances.
	 */
	private PlayerView.AdvanceListener playerListener = new PlayerView.AdvanceListener()
	{
		@Override
		public final void onAdvance()
		{
			final PlayerView player = (PlayerView) MediaViewer.this.viewSwitcher.getCurrentView();
			final boolean videoPlaybackFinished = (player != null) && player.isFinished();

			if (MediaViewer.this.autoAdvance || videoPlaybackFinished)
				MediaViewer.this.showAt(MediaViewer.this.stepDirection, true);
		}
	};

	/**
	 * One slot per switcher child, holding the URI of the item whose asynchronous load targets
	 * that child. The load callback shows its result only if the slot still holds the same URI, so
	 * stale loads are dropped.
	 */
	private final Uri[] pendingUris = new Uri[2];
	/**
	 * Failure marker used by scheduleLoad: the first item that failed since the last successful
	 * display. It is cleared when an item is shown, when preloadNeighbours swaps the iterator, and
	 * in release.
	 */
	private MediaItem pendingImage;

	/**
	 * Keyed by AnimationStyle ordinal and filled in init.
	 */
	private SparseArray<ViewAnimations> animationSets;
	private ImageViewerListener imageViewerListener;
	private Context context;
	private long startTime;

	private HdmiBroadcastReceiver hdmiReceiver;
	/**
	 * Records that auto-advance was paused because HDMI was connected, so only that pause is
	 * undone on disconnect.
	 */
	private boolean pausedByHdmi;

	/**
	 * Per-item display time, passed to player.start while auto-advance is on.
	 */
	private long animationDelay;
	/**
	 * Frame interval in milliseconds for ImagePlayer, derived in start from the display refresh
	 * rate.
	 */
	private long frameDelay;
	private boolean isDayDream;
	private boolean isActivityHost;
	private boolean enableBackgroundMusic;
	private boolean shuffleAudioTracks;

	private String borderStyleName;
	private String effectStyleName;
	public boolean autoAdvance;
	private AnimationStyle animationStyle = AnimationStyle.SLIDE;
	private VideoPlayerType videoPlayerType;
	private boolean preferSoftwareRender;

	private boolean mutedWarningShown;

	/**
	 * Size from the DisplayMode passed to start. getSurfaceSize uses it only for scale modes other
	 * than LOW, NORMAL and HIGH.
	 */
	private Point surfaceSizeOverride;

	/**
	 * Last nonzero step passed to showPosition or set by setDX. Auto-advance, retries and
	 * preloading all move in this direction.
	 */
	private int stepDirection = 1;

	private SignInHost errorHandler;

	/**
	 * Holds the two PlayerView children added in start; the index arithmetic throughout treats the
	 * child that is not displayed as the target for the next item.
	 */
	public MyViewSwitcher viewSwitcher;
	private ProgressBar progressBar;
	private TextView trialModeMessage;
	public View trialModeView;
	private boolean trialModeActive;
	public boolean trialMessageHidden;
	private BackgroundMusic audioTask;
	private MediaItemIterator mediaIterator;

	/**
	 * Main load for the item about to be shown; a new main load cancels the previous one.
	 */
	private BackgroundTask currentLoader;
	/**
	 * Neighbour load started by preloadImage; a newer preload cancels it.
	 */
	private BackgroundTask preloadLoader;

	public MediaViewer(Context context)
	{
		super(context);
		init(context);
	}

	public MediaViewer(Context context, AttributeSet attrSet)
	{
		super(context, attrSet);
		init(context);
	}

	public MediaViewer(Context context, AttributeSet attrSet, int defStyle)
	{
		super(context, attrSet, defStyle);
		init(context);
	}

	/**
	 * Callbacks to the host: onNoImages replaces the built-in empty message, and the two iterator
	 * getters let preloadNeighbours switch to an adjacent collection.
	 */
	public interface ImageViewerListener
	{
		void onNoImages();

		void onImageShown(MediaItem image, LoadedImage imageProps);

		MediaItemIterator getPreviousIterator();

		MediaItemIterator getNextIterator();
	}

	/**
	 * Read only when obtainPlayer builds a new video player.
	 */
	public final void setVideoPlayer(final VideoPlayerType videoPlayerType, final boolean preferSoftwareRender)
	{
		this.videoPlayerType = videoPlayerType;
		this.preferSoftwareRender = preferSoftwareRender;
	}

	/**
	 * Replaces the activity's content with a red, centered message and finishes the activity 5000
	 * ms later through a delayed post on the text view.
	 */
	public static void showNoImagesError(final Activity activity)
	{
		final TextView txtView = new TextView(activity);
		txtView.setText(R.string.error_no_images);
		txtView.setTextSize(20);
		txtView.setTextColor(Color.RED);
		txtView.setGravity(Gravity.CENTER);

		final Window window = activity.getWindow();
		if (window != null) window.setContentView(txtView);

		txtView.postDelayed(new Runnable()
		{
			public void run()
			{
				activity.finish();
			}
		}, 5000);
	}

	/**
	 * While auto-advancing, connecting HDMI pauses any Playable player and stops auto-advance.
	 * Disconnecting resumes auto-advance only if this handler paused it. A connect while
	 * auto-advance is off changes nothing.
	 */
	@Override
	public final void onHdmiChanged(final boolean hdmiConnected)
	{
		if (this.autoAdvance && hdmiConnected)
		{
			final PlayerView.Playable videoInterface = this.getPlayer(PlayerView.Playable.class);
			if (videoInterface != null) videoInterface.setPlaying(false);
			this.setAutoAdvanceMode(false);
			this.pausedByHdmi = true;
		}

		else if ((!hdmiConnected) && this.pausedByHdmi)
		{
			this.setAutoAdvanceMode(true);
			this.pausedByHdmi = false;
		}
	}

	/**
	 * Called by every constructor: it records the host kind, inflates the layout, looks up the
	 * child views and builds the animation sets. The trial banner starts invisible.
	 */
	private void init(final Context context)
	{
		this.context = context;
		this.isDayDream = (context instanceof DayDream);
		this.isActivityHost = (context instanceof MediaViewerActivity);

		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.media_viewer, null, false);
		addView(layout);

		viewSwitcher = ((com.alsarix.MediaBrowser.util.MyViewSwitcher) findViewById(R.id.idViewSwitcher));
		trialMessageHidden = false;
		trialModeView = findViewById(R.id.idTrialModeView);
		trialModeView.setVisibility(INVISIBLE);
		trialModeMessage = ((TextView) findViewById(R.id.idTrialModeMsg));
		progressBar = (ProgressBar) findViewById(R.id.idProgressBar);

		MediaBrowserApp.imageCache.trimToPercent(0);

		// Nine entries, one per concrete style plus NONE, each given as in, out, reverse in and
		// reverse out. KENBURNS shares SLOWFADE's resources. The two RANDOM styles have no entry
		// because navigate replaces them before applyAnimations runs.
		this.animationSets = new SparseArray<ViewAnimations>(9);
		this.animationSets.put(AnimationStyle.NONE.ordinal(), new ViewAnimations(context, R.anim.view_show, R.anim.view_hide, R.anim.view_show, R.anim.view_hide));
		this.animationSets.put(AnimationStyle.SLIDE.ordinal(), new ViewAnimations(context, R.anim.slide_in_left, R.anim.view_hide, R.anim.slide_in_right, R.anim.view_hide));
		this.animationSets.put(AnimationStyle.FADE.ordinal(), new ViewAnimations(context, R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out));
		this.animationSets.put(AnimationStyle.SLOWFADE.ordinal(), new ViewAnimations(context, R.anim.fade_in_slow, R.anim.fade_out_slow, R.anim.fade_in_slow, R.anim.fade_out_slow));
		this.animationSets.put(AnimationStyle.KENBURNS.ordinal(), new ViewAnimations(context, R.anim.fade_in_slow, R.anim.fade_out_slow, R.anim.fade_in_slow, R.anim.fade_out_slow));
		this.animationSets.put(AnimationStyle.FLYIN.ordinal(), new ViewAnimations(context, R.anim.flyin_left, R.anim.fade_out, R.anim.flyin_right, R.anim.fade_out));
		this.animationSets.put(AnimationStyle.FLYINOUT.ordinal(), new ViewAnimations(context, R.anim.flyin_left, R.anim.flyout_left, R.anim.flyin_right, R.anim.flyout_right));
		this.animationSets.put(AnimationStyle.CAROUSEL.ordinal(), new ViewAnimations(context, R.anim.flyin_right, R.anim.flyout_left, R.anim.flyin_left, R.anim.flyout_right));
		this.animationSets.put(AnimationStyle.HSPACE.ordinal(), new ViewAnimations(context, R.anim.hyperspace_in, R.anim.hyperspace_out_left, R.anim.hyperspace_in, R.anim.hyperspace_out_right));
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}

	/**
	 * A cache hit needs no load, so the reference obtained from get is released straight away, as
	 * loadAndShow also does after using it.
	 */
	private void preloadImage(final MediaItem image)
	{
		// Only one preload runs at a time; any earlier one is passed cancel() and dropped before a new
		// one starts.
		if (preloadLoader != null)
		{
			preloadLoader.cancel();
			preloadLoader = null;
		}

		final LoadedImage imageProps = MediaBrowserApp.imageCache.get(image, true);
		if (imageProps == null)
			preloadLoader = mediaIterator.load(image, getRenderSize(), 17, null);
		else
			imageProps.release();
	}

	/**
	 * Returns the displayed player cast to the requested type, or null if nothing is displayed or
	 * the player is of another type. onHdmiChanged uses it to reach a Playable player.
	 */
	public final <T> T getPlayer(Class<T> type)
	{
		final PlayerView currentPlayer = this.getCurrentPlayer();
		if (currentPlayer != null && type.isAssignableFrom(currentPlayer.getClass())) return (T) currentPlayer;
		return null;
	}

	/**
	 * The player is hidden, reset and released, in that order. A null player is ignored, so
	 * missing switcher children can be passed.
	 */
	private static void releasePlayer(final PlayerView player)
	{
		if (player != null)
		{
			player.runCommand(PlayerView.HIDE, null);
			player.runCommand(PlayerView.RESET, null);
			player.runCommand(PlayerView.RELEASE, null);
		}
	}

	/**
	 * Reuses the hidden child when it is already the right kind and its surface size still fits;
	 * otherwise a new view replaces it. Returns null if that child is not a PlayerView, and showImage then
	 * does nothing.
	 */
	private PlayerView obtainPlayer(final int index, final AnimationStyle style, final LoadedImage bitmapProps, final MediaItem item)
	{
		View newPlayer = null;

		final boolean externalPlayer = this.videoPlayerType.isExternal();
		final Point surfaceSize = getSurfaceSize();
		final Point renderSize = getRenderSize();

		final DisplayMetrics screenMetrics = getResources().getDisplayMetrics();
		final boolean landScreen = screenMetrics.widthPixels > screenMetrics.heightPixels;

		View viewContainer = viewSwitcher.getChildAt(index);
		if (!(viewContainer instanceof PlayerView))
			return null;

		PlayerView curPlayer = (PlayerView) viewContainer;
		// fits is checked against the surface size, not the render size. Any mismatch forces a
		// fresh player even when its type already matches.
		final boolean renderSizeChanged = !curPlayer.fits(surfaceSize);

		// Animated content takes priority over the item kind, and a DisplayImage takes priority
		// over the chosen style.
		if (bitmapProps.getAnimation() != null)
		{
			if (!(viewContainer instanceof AnimatedImagePlayer) || renderSizeChanged)
				newPlayer = new AnimatedImagePlayer(context);
		}

		else if (item.isImage())
		{
			final Bitmap bitmap = bitmapProps.getBitmap();
			// Example: a 3000x2000 bitmap on a 1920x1080 screen is landscape on both, so KENBURNS
			// gets a KenBurnsPlayer; a 2000x3000 bitmap falls through to ImagePlayer.
			boolean landImage = (bitmap.getWidth() > bitmap.getHeight());

			if (bitmapProps instanceof DisplayImage)
			{
				if (!(viewContainer instanceof DisplayImagePlayer) || renderSizeChanged)
					newPlayer = new DisplayImagePlayer(context);
			}

			else if (style == AnimationStyle.KENBURNS && landImage == landScreen)
			{
				// Ken Burns player is only used when image and screen orientation match
				if (!(viewContainer instanceof KenBurnsPlayer) || renderSizeChanged)
					newPlayer = new KenBurnsPlayer(context, surfaceSize);
			}

			else if (!(viewContainer instanceof ImagePlayer) || renderSizeChanged)
				newPlayer = new ImagePlayer(context, surfaceSize, frameDelay, isDayDream);
		}

		else if (item.isVideo())
		{
			// Video items use the external or internal player as videoPlayerType says. When the
			// current child already matches and fits, newPlayer stays null and that child is
			// reused.
			if (externalPlayer && (!(viewContainer instanceof ExternalVideoPlayer) || renderSizeChanged))
				newPlayer = new ExternalVideoPlayer(context, renderSize, this.videoPlayerType);

			else if (!externalPlayer && (!(viewContainer instanceof InternalVideoPlayer) || renderSizeChanged))
			{
				// Only INTERNAL_TEXTUREVIEW selects the texture-view variant.
				final boolean textureView = (this.videoPlayerType == VideoPlayerType.INTERNAL_TEXTUREVIEW);
				newPlayer = new InternalVideoPlayer(context, renderSize, textureView, this.preferSoftwareRender);
			}
		}

		else if (item.isExternalVideo())
		{
			// With an internal player configured, an item that requires an external player gets a
			// message view in the slot instead.
			if (externalPlayer && (!(viewContainer instanceof ExternalVideoPlayer) || renderSizeChanged))
				newPlayer = new ExternalVideoPlayer(context, renderSize, this.videoPlayerType);

			else if (!externalPlayer)
				newPlayer = createMessageView(R.string.error_requires_external_video_player);
		}

		// The replaced view is released before it leaves the switcher. A reused view is sent
		// runCommand(PlayerView.RESET, null) instead.
		if (newPlayer != null)
		{
			releasePlayer(curPlayer);
			viewSwitcher.replaceView(viewContainer, newPlayer);
			viewSwitcher.getNextView();
			curPlayer = (PlayerView) newPlayer;
		}

		else
			curPlayer.runCommand(PlayerView.RESET, null);

		return curPlayer;
	}

	/**
	 * White 20 sp text centered on black. It is used for the loading placeholder, the notice that
	 * an external player is required, and the empty state.
	 */
	private MessagePlayer createMessageView(final int resID)
	{
		final MessagePlayer messageView = new MessagePlayer(context);
		messageView.setGravity(Gravity.CENTER);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		messageView.setBackgroundColor(Color.BLACK);
		messageView.setTextColor(Color.WHITE);
		messageView.setText(resID);
		return messageView;
	}

	/**
	 * Any running music is stopped first; a null or empty folder leaves no music playing.
	 */
	private void startBackgroundMusic(final MediaFolder mediaCollection, final boolean refreshPlaylist)
	{
		stopBackgroundMusic();

		if (mediaCollection != null && mediaCollection.children.size() > 0)
			audioTask = new BackgroundMusic(getContext(), mediaCollection, refreshPlaylist, this.shuffleAudioTracks);
	}

	private void stopBackgroundMusic()
	{
		if (audioTask != null)
		{
			audioTask.stop();
			audioTask = null;
		}
	}

	/**
	 * Nothing happens if obtainPlayer returns null. When a player is already displayed, the new
	 * one is shown only after the old one has finished hiding.
	 */
	private void showImage(final LoadedImage imageProps, final int nextIndex, final AnimationStyle style, final MediaItem item, final boolean slideShow)
	{
		final PlayerView player = obtainPlayer(nextIndex, style, imageProps, item);
		if (player != null)
		{
			final PlayerView oldPlayer = (PlayerView) viewSwitcher.getCurrentView();
			if (oldPlayer != null)
			{
				// This retain() is balanced by the release() in the callback below. It stays in effect until
				// the old player's callback has run, which may be after this method returns.
				imageProps.retain();

				oldPlayer.runCommand(PlayerView.HIDE, new PlayerView.DoneListener()
				{
					public final void onDone()
					{
						// Display is skipped if release cleared the switcher while the hide was
						// running.
						if (viewSwitcher != null) displayPlayer(imageProps, player, item, slideShow);
						imageProps.release();
					}
				});
			}
			else displayPlayer(imageProps, player, item, slideShow);
		}
	}

	/**
	 * Sets the trial banner from the item's source, shows the player and switches to it. It then
	 * either starts the player's timed display or, outside slideshow mode with auto-advance on,
	 * moves straight to the next item. onImageShown is called afterwards even when the display
	 * failed.
	 */
	private void displayPlayer(final LoadedImage imageProps, final PlayerView player, final MediaItem item, final boolean slideShow)
	{
		final boolean hasImage = item.source.c();
		this.trialModeMessage.setText(String.format(context.getString(R.string.imv_trial_mode), item.source.getName(this.getContext())));
		// The banner is visible only when the source check fails and the user has not hidden it;
		// trialModeActive records the same check regardless of hiding.
		this.trialModeView.setVisibility((!hasImage && !this.trialMessageHidden) ? VISIBLE : INVISIBLE);
		this.trialModeActive = !hasImage;

		try
		{
			// Prepare the player
			player.show(this, item, imageProps, this.playerListener);

			// Notify user if video playback will be muted
			if (player instanceof InternalVideoPlayer && this.preferSoftwareRender && !this.mutedWarningShown)
			{
				Toast.makeText(context, R.string.video_playback_muted, Toast.LENGTH_LONG).show();
				this.mutedWarningShown = true;
			}

			// View switcher
			viewSwitcher.showNext();
			// Shown: the failure marker is cleared only now, since a player can fail to display a
			// loaded item
			this.pendingImage = null;

			// Start animation
			if (slideShow)
			{
				// A delay of -1 is passed when auto-advance is off. secondImage is true only for
				// an activity host whose iterator holds exactly one item.
				final long delay = this.autoAdvance ? this.animationDelay : -1;
				final boolean secondImage = this.isActivityHost && mediaIterator.size() == 1;
				player.start(audioTask, delay, secondImage);
			}

			else if (this.autoAdvance)
				showAt(stepDirection, true);
		}

		catch (final Exception ex)
		{
			// A player that throws is released, and the item goes through scheduleLoad, which
			// either retries with the next item or shows the empty state.
			MediaBrowserApp.logException(ex);
			releasePlayer(player);
			scheduleLoad(item, slideShow);
		}

		if (this.imageViewerListener != null)
			this.imageViewerListener.onImageShown(item, imageProps);
	}

	/**
	 * Retries by posting a step in stepDirection, so the retry runs after the current callback
	 * returns. Example: A fails, so pendingImage becomes A and the next item is tried. If B then
	 * fails, pendingImage stays A and C is tried. If A fails again before anything was shown, the
	 * empty state follows instead of an endless loop.
	 */
	private void scheduleLoad(final MediaItem item, final boolean slideShow)
	{
		if (item == pendingImage)
		{
			showEmptyState();
		}

		else
		{
			if (pendingImage == null)
				pendingImage = item;

			post(new Runnable()
			{
				public void run()
				{
					showPosition(stepDirection, animationStyle, slideShow);
				}
			});
		}
	}

	/**
	 * Maps a step to an animation and starts the load. A dx of 0 shows the item without animation,
	 * -1 and 1 pick the reverse or forward animations, and any other dx returns false without
	 * loading anything.
	 */
	private boolean navigate(final MediaItem nextItem, final int dx, AnimationStyle style, final boolean slideShow)
	{
		boolean forward = true;

		if (dx == 0)
		{
			applyAnimations(AnimationStyle.NONE, true);
			return loadAndShow(nextItem, AnimationStyle.NONE, slideShow);
		}

		if (dx == -1 || dx == 1)
		{
			forward = (dx > 0);

			if (style == AnimationStyle.RANDOM || style == AnimationStyle.RANDOM_WITHOUT_KENBURNS)
			{
				final boolean abstainKenBurns = (style == AnimationStyle.RANDOM_WITHOUT_KENBURNS);
				// The lower bound 3 is SLIDE's ordinal and the upper bound is the last ordinal
				// (HSPACE), so NONE and the two RANDOM values lie below the drawn range.
				final int seed = MediaBrowserApp.randomInt(3, AnimationStyle.values().length - 1);
				final AnimationStyle randomStyle = MediaViewer.AnimationStyle.values()[seed];
				// RANDOM_WITHOUT_KENBURNS replaces a drawn KENBURNS with SLIDE.
				style = (abstainKenBurns && randomStyle == AnimationStyle.KENBURNS) ? AnimationStyle.SLIDE : randomStyle;

				// In auto-advance a random direction is chosen for the animation only, because the
				// item was already stepped by dx before navigate was called.
				if (this.autoAdvance)
					forward = MediaBrowserApp.randomInt(0, 1) == 1;
			}

			else if (this.autoAdvance && style == AnimationStyle.HSPACE)
				forward = (MediaBrowserApp.randomInt(0, 1) == 1);

			applyAnimations(style, forward);
			return loadAndShow(nextItem, style, slideShow);
		}

		else
			return false;
	}

	/**
	 * Installs the style's forward or reverse pair on the switcher and attaches one-shot
	 * listeners. When the in-animation ends, the displayed player gets SHOWN; when the
	 * out-animation ends, the hidden one gets RESET. A style without an entry leaves the
	 * switcher's previous animations in place.
	 */
	private void applyAnimations(AnimationStyle style, final boolean forward)
	{
		final ViewSwitcher switcher = this.viewSwitcher;

		final ViewAnimations animations = this.animationSets.get(style.ordinal());
		if (animations != null)
		{
			// Reset first, because the same Animation objects are reused for every switch in this
			// style.
			animations.resetAnimations();

			if (forward)
			{
				viewSwitcher.setInAnimation(animations.inAnimation);
				viewSwitcher.setOutAnimation(animations.outAnimation);
			}

			else
			{
				viewSwitcher.setInAnimation(animations.reverseInAnimation);
				viewSwitcher.setOutAnimation(animations.reverseOutAnimation);
			}

			viewSwitcher.getInAnimation().setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public final void onAnimationStart(final Animation animation) {}

				@Override
				public final void onAnimationRepeat(final Animation animation) {}

				@Override
				public final void onAnimationEnd(final Animation animation)
				{
					final View viewOut = switcher.getCurrentView();
					if (viewOut != null)
					{
						viewOut.clearAnimation();
						((PlayerView) viewOut).runCommand(PlayerView.SHOWN, null);
					}

					// Removing the listener makes it one-shot; the next applyAnimations attaches
					// fresh ones.
					animation.setAnimationListener(null);
				}
			});

			viewSwitcher.getOutAnimation().setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public final void onAnimationStart(final Animation animation) {}

				@Override
				public final void onAnimationRepeat(final Animation animation) {}

				@Override
				public final void onAnimationEnd(final Animation animation)
				{
					final View viewOut = switcher.getNextView();
					if (viewOut != null)
					{
						viewOut.clearAnimation();
						((PlayerView) viewOut).runCommand(PlayerView.RESET, null);
					}

					animation.setAnimationListener(null);
				}
			});
		}
	}

	/**
	 * Targets the hidden child. Returns true once the item is shown or its load has started, so
	 * showPosition stops skipping; a later load failure is handled through scheduleLoad. Returns
	 * false only after release has cleared the switcher.
	 */
	private boolean loadAndShow(final MediaItem item, final AnimationStyle style, final boolean slideShow)
	{
		if (this.viewSwitcher == null) return false;

		// With two children, a displayed child of 1 makes 0 the target, and a displayed child of 0
		// makes 1 the target.
		final int nextViewIndex = (this.viewSwitcher.getDisplayedChild() == 1) ? 0 : 1;

		// A load still pending for this slot is cancelled so that its result can no longer claim
		// the slot.
		final Uri pendingUri = this.pendingUris[nextViewIndex];
		if (pendingUri != null)
		{
			this.mediaIterator.cancelLoad(pendingUri);
			this.pendingUris[nextViewIndex] = null;
		}

		// The reference from get is released after showImage; showImage takes its own retain when
		// the display is deferred.
		final LoadedImage imageProps = MediaBrowserApp.imageCache.get(item, true);
		if (imageProps != null)
		{
			this.progressBar.setVisibility(View.GONE);
			showImage(imageProps, nextViewIndex, style, item, slideShow);
			preloadNeighbours();
			imageProps.release();
		}

		else
		{
			this.progressBar.setVisibility(View.VISIBLE);
			this.pendingUris[nextViewIndex] = item.uri;
			currentMediaName = item.source.e();

			// Only one main load is active. A newer request cancels the older one, and the slot
			// check in the callback discards anything that still arrives.
			if (this.currentLoader != null) this.currentLoader.cancel();

			this.currentLoader =
				this.mediaIterator.load(item, getRenderSize(), 17, new BitmapLoaderAsyncTask.Callback()
				{
					@Override
					public final void onLoadComplete(final BitmapLoaderAsyncTask uriFetchTask, final LoadedImage imageProps, final Exception error)
					{
						if (MediaViewer.this.viewSwitcher != null && MediaViewer.this.progressBar != null)
						{
							// The index is recomputed on completion because the displayed child
							// may have changed during the load. A mismatch with pendingUris marks
							// the result as stale, and it is ignored.
							final int viewIndex = (MediaViewer.this.viewSwitcher.getDisplayedChild() == 1) ? 0 : 1;
							final Uri taskUri = uriFetchTask.item.uri;

							if (Utils.equal(MediaViewer.this.pendingUris[viewIndex], taskUri))
							{
								// Cancellation is only printed; the pending slot and the progress
								// bar are left as they are.
								if (imageProps != null)
								{
									MediaViewer.this.progressBar.setVisibility(View.GONE);
									MediaViewer.this.pendingUris[viewIndex] = null;
									showImage(imageProps, viewIndex, style, item, slideShow);
									preloadNeighbours();
								}

								else if (error instanceof CancellationException)
									error.printStackTrace();
								else
								{
									// A missing error becomes a generic IOException so the message
									// below has something to show.
									Exception ex = error;
									if (ex == null) ex = new IOException("Generic Image Load Error");

									boolean errorHandled = false;

									// A not-found item is offered to the sign-in host. If the host
									// handles it, the ItemRetry listener reloads the replacement
									// item with the same style; otherwise the generic message path
									// below runs.
									if (ex instanceof MediaItemNotFoundException && MediaViewer.this.errorHandler != null)
									{
										final MediaItemNotFoundException fnf = (MediaItemNotFoundException) ex;
										errorHandled = MediaViewer.this.errorHandler.handleMediaItemNotFound(fnf, new ItemRetry(item, new ItemRetry.Listener()
										{
											public final void load(final MediaItem newItem) {
                                                MediaViewer.this.loadAndShow(newItem, style, slideShow);
                                            }
										}));
									}

									else if (ex instanceof BitmapLoaderAsyncTask.DiskFullIOException)
									{
										// A full disk shows its own toast and skips to the next
										// item through scheduleLoad.
										Toast.makeText(MediaViewer.this.context, R.string.error_no_diskspace, Toast.LENGTH_LONG).show();
										scheduleLoad(item, slideShow);
										errorHandled = true;
									}

									if (!errorHandled)
									{
										final String message = String.format(MediaViewer.this.context.getString(R.string.error_loading_image_from), item.source.getName(getContext()), Utils.messageOf(ex));
										Toast.makeText(MediaViewer.this.context, message, Toast.LENGTH_LONG).show();
										scheduleLoad(item, slideShow);
									}
								}
							}
						}
					}
				});
		}

		// Also reached on a cache miss, before the load finishes.
		return true;
	}

	/**
	 * Stops auto-advance and hides the progress bar. On a later pass it either tells the listener
	 * or puts a no-images message into the hidden slot and switches to it. Failures during that
	 * swap are printed and ignored.
	 */
	private void showEmptyState()
	{
		this.autoAdvance = false;
		this.progressBar.setVisibility(GONE);

		post(new Runnable()
		{
			public void run()
			{
				if (MediaViewer.this.imageViewerListener != null)
					MediaViewer.this.imageViewerListener.onNoImages();

				else
				{
					try
					{
						final int viewIndex = viewSwitcher.getDisplayedChild();
						final int nextIndex = (viewIndex == 0) ? 1 : 0;
						final View oldChild = viewSwitcher.getChildAt(nextIndex);

						// The child leaves the switcher before it is released, and the message
						// view takes its index so the two-child layout is kept.
						viewSwitcher.removeViewAt(nextIndex);
						releasePlayer((PlayerView) oldChild);
						viewSwitcher.addView(createMessageView(R.string.error_no_images), nextIndex);
						viewSwitcher.showNext();
					}

					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * May first swap the iterator for an adjacent one from the listener, then warms the cache
	 * ahead in stepDirection. Both swap checks can run, and the second one checks the iterator
	 * chosen by the first.
	 */
	private void preloadNeighbours() {
		if (this.imageViewerListener != null) {
			if (this.mediaIterator.wantsEarlierItems()) {
				final MediaItemIterator previousIterator = imageViewerListener.getPreviousIterator();
				if (previousIterator != null && previousIterator != mediaIterator) {
					// The previous iterator is stepped once against the current direction before
					// it becomes current.
					previousIterator.move(-stepDirection);
					setMediaItemIterator(previousIterator);
					pendingImage = null;
				}
			}
			if (mediaIterator.needsRefresh()) {
				final MediaItemIterator nextIterator = imageViewerListener.getNextIterator();
				if (nextIterator != null && nextIterator != mediaIterator) {
					// The next iterator is positioned at the current item's URI, when there is
					// one, so viewing continues from the same item.
					final Uri currentPath = mediaIterator.current().uri;
					if (currentPath != null) {
						nextIterator.moveTo(currentPath);
					}
					setMediaItemIterator(nextIterator);
					pendingImage = null;
				}
			}
		}
		// The immediate neighbour is requested first; more items follow only when memory allows.
		preloadImage(mediaIterator.peek(stepDirection));
		if (MediaBrowserApp.memoryInfo.hasEnoughMemory()) {
			// One extra preloaded item per 36 MB of free memory
			final long freeMem = MediaBrowserApp.memoryInfo.getFreeHeapBytes();
			// Example: 150 MB free gives 157286400 / 37748736 = 4, capped at 5 (3 on low-end
			// devices), so the items 2 to 4 steps ahead are preloaded. Below 72 MB free, kMax is
			// under 2 and the loop does not run.
			final long kMax = freeMem / 37748736L;
			final int kMaxThreshold = Math.min((int) kMax, MediaBrowserApp.isLowEndDevice ? 3 : 5);
			for (int i = 2; i <= kMaxThreshold; i++) {
				mediaIterator.preload(mediaIterator.peek(stepDirection * i), getRenderSize());
			}
		}
	}

	/**
	 * LOW, NORMAL and HIGH use the real display size. Any other mode uses the DisplayMode size
	 * from start when one was given.
	 */
	private Point getSurfaceSize()
	{
		switch (MediaBrowserApp.scaleMode)
		{
			case "LOW":
			case "NORMAL":
			case "HIGH":
				return DisplayInfo.getSize(getContext());

			default:
				return (this.surfaceSizeOverride != null) ? this.surfaceSizeOverride : DisplayInfo.getSize(getContext());
		}
	}

	/**
	 * The render size scales the surface size. For 1920x1080, LOW gives 960x540 and HIGH gives
	 * 2880x1620 (multiplied by 3 before dividing by 2); NORMAL and other modes keep the size
	 * unchanged.
	 */
	private Point getRenderSize()
	{
		final Point baseSize = getSurfaceSize();

		switch (MediaBrowserApp.scaleMode)
		{
			case "LOW":
				return new Point(baseSize.x / 2, baseSize.y / 2);
			case "NORMAL":
				return baseSize;
			case "HIGH":
				return new Point(baseSize.x * 3 / 2, baseSize.y * 3 / 2);
			default:
				return baseSize;
		}
	}

	private void logEvent(final String event, final Bundle properties) {
	}

	/**
	 * Stops loads and music, releases and removes both players, unregisters HDMI and clears the
	 * error handler. The runtime is measured from start in whole seconds.
	 */
	public final void close()
	{
		if (this.mediaIterator != null)
			this.mediaIterator.stopLoads();
		stopBackgroundMusic();

		this.currentLoader = null;
		this.preloadLoader = null;

		if (this.viewSwitcher != null)
		{
			// getChildAt returns null for a missing index, which releasePlayer ignores.
			releasePlayer((PlayerView) this.viewSwitcher.getChildAt(0));
			releasePlayer((PlayerView) this.viewSwitcher.getChildAt(1));
			this.viewSwitcher.removeAllViews();
		}

		if (this.hdmiReceiver != null)
		{
			this.hdmiReceiver.unregister();
			this.hdmiReceiver = null;
		}

		MediaBrowserApp.onViewerClosed();
		this.errorHandler = null;

		final long runtime = (System.currentTimeMillis() - this.startTime) / 1000L;
		final Bundle properties = new Bundle();
		properties.putString("runtime", Long.toString(runtime));
		logEvent("close", properties);
	}

	/**
	 * Drops the iterator, animations and view references. Once viewSwitcher is null, showPosition,
	 * loadAndShow and the pending callbacks in showImage and the load callback do nothing.
	 */
	public final void release()
	{
		viewSwitcher.getChildAt(0);
		viewSwitcher.getChildAt(1);

		stopBackgroundMusic();

		if (this.mediaIterator != null)
		{
			this.mediaIterator.release();
			this.mediaIterator = null;
		}

		// Animations are reset before the map is cleared.
		for (int i = 0; i < this.animationSets.size(); i++)
		{
			this.animationSets.get(this.animationSets.keyAt(i)).resetAnimations();
		}

		this.animationSets.clear();
		this.viewSwitcher = null;
		this.context = null;
		this.progressBar = null;
		this.trialModeView = null;
		this.imageViewerListener = null;
		this.pendingImage = null;
	}

	/**
	 * Does nothing without a switcher or an iterator. Steps the iterator by dx and tries to show
	 * the result, skipping items for which navigate fails. If none succeeds within size()
	 * attempts, the empty state is shown.
	 */
	public final void showPosition(int dx, final AnimationStyle style, final boolean slideShow)
	{
		if (this.viewSwitcher != null && this.mediaIterator != null)
		{
			if (dx != 0)
				this.stepDirection = dx;

			// Skip items that cannot be shown, at most once around the whole collection
			for (int i = 0; i < this.mediaIterator.size(); i++)
			{
				// navigate receives the step taken, so a step of 0 shows the item without
				// animation. With dx 0, stepDirection keeps its last value.
				if (navigate(this.mediaIterator.move(dx), dx, style, slideShow))
					return;

				// After a first attempt at the current position, later attempts step forward by
				// one, so the loop moves on instead of retrying the same item. If the iterator's
				// size() is 0, the loop never runs and the empty state is shown.
				if (dx == 0)
					dx = 1;
			}

			showEmptyState();
		}
	}

	/**
	 * Uses the stored animation style. This is the entry point playerListener and displayPlayer
	 * use to auto-advance.
	 */
	public final void showAt(final int dx, final boolean slideShow)
	{
		showPosition(dx, this.animationStyle, slideShow);
	}

	/**
	 * Stored as a long and used by the next player started in auto-advance mode.
	 */
	public final void setAnimationDelay(final int value)
	{
		this.animationDelay = value;
	}

	public final long getAnimationDelay()
	{
		return this.animationDelay;
	}

	public final void setAnimationStyle(final AnimationStyle style)
	{
		this.animationStyle = style;
	}

	public final AnimationStyle getAnimationStyle()
	{
		return this.animationStyle;
	}

	/**
	 * Sets the step used by auto-advance and retries without moving the iterator.
	 */
	public final void setDX(final int dx)
	{
		this.stepDirection = dx;
	}

	public final int getDX()
	{
		return this.stepDirection;
	}

	public final void setEffectStyle(final String styleName)
	{
		this.effectStyleName = styleName;
	}

	/**
	 * Resolved from the stored name on each call; the name is not checked when it is set.
	 */
	public ImageStyle.Effect getEffectStyle()
	{
		return ImageStyle.Effect.fromName(this.effectStyleName);
	}

	public final void setBorderStyle(final String styleName)
	{
		this.borderStyleName = styleName;
	}

	public ImageStyle.Frame getBorderStyle()
	{
		return ImageStyle.Frame.fromName(this.borderStyleName);
	}

	/**
	 * Does nothing if the value is unchanged. An existing task is toggled in place; otherwise,
	 * enabling starts music from the current iterator's playlist with a refresh requested.
	 */
	public final void setEnableBackgroundMusic(final boolean value)
	{
		if (this.enableBackgroundMusic == value) return;

		if (this.audioTask != null)
		{
			this.audioTask.playing = value;
			this.audioTask.applyPlaying();
		}

		else if (value)
		{
			if (this.mediaIterator != null) startBackgroundMusic(this.mediaIterator.playlist, true);
		}

		this.enableBackgroundMusic = value;
	}

	public final boolean getEnableBackgroundMusic()
	{
		return this.enableBackgroundMusic;
	}

	public final void setShuffleAudioTracks(final boolean value)
	{
		this.shuffleAudioTracks = value;
	}

	public void setAutoAdvanceMode(final boolean value)
	{
		// Only a change has an effect. Switching off just clears the flag, which onAdvance and
		// displayPlayer read.
		if (this.autoAdvance != value)
		{
			this.autoAdvance = value;

			// An image that is still loading is not skipped: shown, it moves on after the delay
			if (value && this.mediaIterator != null && this.pendingUris[(this.viewSwitcher.getDisplayedChild() == 1) ? 0 : 1] == null)
				showPosition(stepDirection, animationStyle, true);
		}
	}

	/**
	 * When music is enabled and the new playlist is non-empty, music follows it without a refresh;
	 * otherwise music stops. The iterator must be non-null because its playlist is read first.
	 */
	public void setMediaItemIterator(final MediaItemIterator mediaIterator)
	{
		final MediaFolder playlist = mediaIterator.playlist;
		if (this.enableBackgroundMusic && playlist != null && playlist.children.size() > 0)
			startBackgroundMusic(playlist, false);
		else
			stopBackgroundMusic();

		this.mediaIterator = mediaIterator;
	}

	public void setImageViewerEvent(final ImageViewerListener imageViewerListener) {
		this.imageViewerListener = imageViewerListener;
	}

	/**
	 * The cast assumes every switcher child is a PlayerView.
	 */
	public PlayerView getCurrentPlayer()
	{
		if (this.viewSwitcher != null) return (PlayerView) this.viewSwitcher.getCurrentView();
		else return null;
	}

	public MediaItemIterator getMediaItemIterator()
	{
		return this.mediaIterator;
	}

	public MediaItem getCurrentImage()
	{
		if (this.mediaIterator != null)
			return this.mediaIterator.current();
		else
			return null;
	}

	/**
	 * Applies the display mode and wires the trial banner. It then adds the two switcher children
	 * that the rest of the class alternates between, a loading message and an empty MessagePlayer,
	 * stores the error handler and registers for HDMI on TV devices.
	 */
	public final void start(final Activity activity, final SignInHost handler, final DisplayInfo.DisplayMode displayMode)
	{
		this.surfaceSizeOverride = (displayMode != null) ? displayMode.getSize() : null;
		// Frame delay in milliseconds from the refresh rate: 60 Hz gives 1000/60 = 16.67,
		// truncated to 16. Without a display mode, 40 ms is used.
		this.frameDelay = (displayMode != null) ? (long) (1000.0f / displayMode.refreshRate) : 40;
		this.startTime = System.currentTimeMillis();

		// Skipped in the layout editor and when no activity is given.
		if (!this.isInEditMode() && activity != null)
		{
			final TextView trialModeSubMessage = (TextView) findViewById(R.id.idTrialModeSubMsg);
			if (MediaBrowserApp.isTvDevice()) trialModeSubMessage.setText(activity.getString(R.string.imv_please_purchase2));
			else this.trialModeView.setOnClickListener(new View.OnClickListener()
			{
				@Override public final void onClick(final View v) { yh.a(activity, currentMediaName); }
			});
		}

		this.viewSwitcher.addView(createMessageView(R.string.imv_LoadingMsg));
		this.viewSwitcher.addView(new MessagePlayer(context));
		this.errorHandler = handler;

		if (MediaBrowserApp.isTvDevice()) this.hdmiReceiver = HdmiBroadcastReceiver.register(this);
	}
}
