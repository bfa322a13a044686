package com.alsarix.MediaBrowser.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import org.parceler.aji;
import org.parceler.ajv;
import org.parceler.akc;
import org.parceler.ari;
import org.parceler.sa;
import org.parceler.sh;
import org.parceler.vr;
import org.parceler.we;

public class VideoThumbnailLoader extends FrameLayout {
	private final String tag=getClass().getSimpleName();
	
	public interface ThumbnailCallback {
		void onThumbnail(sa item,Bitmap image);
	}
	
	public final class PendingThumbnail {
		sa item;
		ThumbnailCallback callback;
		
		public PendingThumbnail(sa item, ThumbnailCallback callback) {
			super();
			this.item = item;
			this.callback = callback;
		}
	}
	
	public final Queue<PendingThumbnail> queue=new LinkedList<PendingThumbnail>();
	
	public View backgroundView;
	public int backgroundColor;
	public SimpleExoPlayerView playerView;
	
	private akc player;
	private we pendingLoad;
	private PendingThumbnail currentItem;
	private boolean positioned;
	
	public VideoThumbnailLoader(Context context) {
		super(context);
	}

	public VideoThumbnailLoader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoThumbnailLoader(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	public void setBackgroundColor(int color) {
		if (backgroundView!=null) {
			backgroundView.setBackgroundColor(color);
		}
		backgroundColor=color;
	}
	
	public final void reset() {
		if (pendingLoad!=null) {
			pendingLoad.a();
			pendingLoad=null;
		}
		releasePlayer();
		if (player!=null) {
			player.release();
			player=null;
		}
		queue.clear();
		setVisibility(GONE);
	}
	
	/**
	 * The player field is kept, so the next load reuses this instance.
	 */
	private void releasePlayer() {
		if (player!=null) {
			player.c(false);
			playerView.setPlayer(null);
		}
	}
	
	/**
	 * Only peeks: the head stays queued until the listener removes it after state 3, or a failed
	 * load drops it, so one item loads at a time and currentItem is always the queue head.
	 */
	public final void loadNext() {
		if (queue.size()>0) {
			currentItem=queue.peek();
			try {
				pendingLoad=currentItem.item.c.a(null, currentItem.item, 400, new sh.a() {

					@Override
					public final void a(final Exception exception) {
						MediaBrowserApp.a(exception);
						pendingLoad=null;
						if (queue.size()>0) {
							queue.remove();
							loadNext();
						}
					}

					@Override
					public final void a(final sh resource) {
						try {
							ari mediaSource = resource.a(true);
							if (VideoThumbnailLoader.this.player != null) {
								releasePlayer();
							} else {
								player = aji.a(playerView.getContext());
								player.a(playerListener);
								player.a(false);
								player.a(0.0f);
							}
							playerView.setPlayer(player);
							playerView.getVideoSurfaceView().setVisibility(VISIBLE);
							// The duration is only known once the video is ready, so it starts at
							// 1 ms and the listener seeks on from there.
							positioned=false;
							player.a(1L);

							player.a(mediaSource, false);
						} finally {
							resource.close();
							pendingLoad=null;
						}
					}
				});
			}
			catch (Exception e) {
				MediaBrowserApp.a(e);
				queue.remove();
				loadNext();
			}
		}
	}
	
	ajv.b playerListener = new ajv.a() {

		// QUI SE POSIZIONA SU UN FRAME BUONO, POSSO QUINDI PRENDERE UNA THUMBNAIL BUONA!
		@Override
		public final void a(final int playbackState) {
			// Every other state is ignored, so the queue advances only once state 3 is reached.
			if (playbackState == 3) {
				// For example, r() of 10000 seeks to 4000 and the frame is taken when ready again,
				// and r() of 3000 takes the frame at 1 ms.
				if (!positioned && player.r() > 4000) {
					positioned=true;
					player.a(4000L);
					return;
				}
				// The cast needs a TextureView; any other surface view type throws here.
				final Bitmap bitmap = ((TextureView) playerView.getVideoSurfaceView()).getBitmap();
				if (bitmap!=null) {
					try {
						MediaBrowserApp.l.a(bitmap, currentItem.item.h(), vr.a_4);
					} catch (IOException e) {
						MediaBrowserApp.a(e);
					}
					currentItem.callback.onThumbnail(currentItem.item, bitmap);
				}
				// The check is needed because reset() may have emptied the queue while the load
				// was in flight.
				if (queue.size()>0) {
					queue.remove();
					loadNext();
				}
			}
		}
	};
}
