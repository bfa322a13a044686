/*
 * Runs a full-screen slideshow over a media folder named by a Uri that comes either from the
 * "MediaItems" extra or from SharedCollection. onCreate starts an asynchronous folder load; the
 * slideshow starts only once both the load has finished and onActivityReady has been called, in
 * either order, with startSlideshowIfReady joining the two. Any touch or D-pad, menu or back key
 * ends the activity, which returns the folder Uri as "SelectedImage" when an image is showing.
 * Videos can be handed to an external player launched with request code 2, optionally backed by
 * WebServerService, whose result decides whether the slideshow continues.
 */
package com.alsarix.MediaBrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;
import com.alsarix.MediaBrowser.core.activity.AuthenticationActivity;
import com.alsarix.MediaBrowser.httpd.WebServerService;
import com.alsarix.MediaBrowser.views.MediaViewer;
import com.alsarix.MediaBrowser.views.MetaDataViewer;

import org.parceler.Slideshow;
import org.parceler.CollectionLoader;
import org.parceler.LoadRequest;
import org.parceler.MediaItem;
import org.parceler.MediaFolder;
import org.parceler.MediaSource;
import org.parceler.ExternalVideoPlayer;
import org.parceler.wq;
import org.parceler.ExternalPlayerResult;
import org.parceler.SharedCollection;
import org.parceler.FolderLoader;

public class RandomMediaViewerActivity extends AuthenticationActivity
    implements ExternalVideoPlayer.PlayerHost {
  private final String TAG = getClass().getSimpleName();
  private MediaViewer mediaViewer;
  private MetaDataViewer metaDataViewer;
  private FolderLoader imageLoader;
  /**
   * The loaded folder; null until the load succeeds and again after onDestroy releases its source.
   */
  private MediaFolder currentItem;
  private Slideshow slideshow;
  /**
   * Written only by startSlideshowIfReady; isVisible becomes true when the folder has loaded, not
   * when the window is shown.
   */
  private boolean isResumed;
  private boolean isVisible;
  /**
   * Decision from the external player: null means none pending, false means end the activity, true
   * means go on.
   */
  private Boolean resultAllowed;


  private Slideshow.Listener slideshowListener = new Slideshow.Listener() {
    @Override
    public void onEmpty() {
      MediaViewer.showNoImagesError(RandomMediaViewerActivity.this);
    }
  };


  /**
   * Starts the viewer for a folder, passing its Uri and "show_metadata" = "1", which turns on EXIF
   * field names in onCreate.
   */
  public static void launch(Activity owner, MediaItem mediaFolder) {
    Intent intent = new Intent(owner, RandomMediaViewerActivity.class);
    intent.putExtra("MediaItems", mediaFolder.uri.toString());
    intent.putExtra("show_metadata", "1");
    owner.startActivity(intent);
  }

  /**
   * Records both flags and starts only when both are true, e.g. onActivityReady passes (true,
   * false) before the load, then onLoaded passes (true, true) and the slideshow starts; a pending
   * false decision ends the activity instead.
   */
  private void startSlideshowIfReady(boolean resumed, boolean visible) {
    isVisible = visible;
    isResumed = resumed;
    if (isResumed && isVisible) {
      if (resultAllowed != null && !resultAllowed) {
        finish();
      } else {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        slideshow = new Slideshow(getSlideshowHost(), getWindow(),
            mediaViewer,
            true,
            metaDataViewer,
            sharedPreferences,
            this,
            slideshowListener);
        slideshow.start(currentItem);
        Toast.makeText(this, R.string.start_random_slideshow, Toast.LENGTH_LONG).show();
      }
      // The decision is consumed once both conditions are met, whether it ended or started the
      // slideshow.
      resultAllowed = null;
    }
  }

  @Override
  public final void onActivityResultReceived(int requestCode, int resultCode, Intent data) {
    super.onActivityResultReceived(requestCode, resultCode, data);
    switch (requestCode) {
      // Request code 2 is the one startPlayer uses to launch the external viewer.
      case 2: {
        // External viewer has closed, check if user wants to resume slideshow
        resultAllowed = ExternalPlayerResult.mayContinue(data);

        // When the external viewer has completed, stop the embedded web server
        stopService(new Intent(MediaBrowserApp.getAppContext(), WebServerService.class));
        break;
      }
    }
  }

  @Override
  public final void bindWebServer(ServiceConnection webServiceConnection, boolean bind) {
    if (bind) {
      bindService(new Intent(MediaBrowserApp.getAppContext(), WebServerService.class), webServiceConnection, Context.BIND_AUTO_CREATE);
    } else {
      unbindService(webServiceConnection);
    }
  }

  @Override
  public final boolean startPlayer(final Intent startIntent, boolean useWebserver) {
    // No viewer means onCreate never got past its early exits or onDestroy already ran, so nothing
    // is launched.
    if (mediaViewer == null) {
      return false;
    }

    // If the server is needed, start it in the background
    if (useWebserver) {
      Intent intent = new Intent(MediaBrowserApp.getAppContext(), WebServerService.class);
      if (MediaBrowserApp.useForegroundService) {
        // startForegroundService exists from API 26; older versions fall back to startService.
        if (Build.VERSION.SDK_INT >= 26) {
          startForegroundService(intent);
        } else {
          startService(intent);
        }
      } else {
        startService(intent);
      }
    }
    // Start the external viewer after a short delay
    final Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        try {
          startActivityForResult(startIntent, 2);
        } catch (Exception ex) {
          Toast.makeText(RandomMediaViewerActivity.this, R.string.error_starting_external_viewer, Toast.LENGTH_LONG).show();
          MediaBrowserApp.logException(ex);
        }
      }
    }, 500);
    return true;
  }

  /**
   * Any touch ends the activity, and the event is still dispatched as usual.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    finish();
    return super.dispatchTouchEvent(ev);
  }

  @Override
  public final void onPrepareContent() {
    super.onPrepareContent();
  }

  /**
   * currentItem is checked first because it is still null on the early exits in onCreate, where
   * mediaViewer was never set.
   */
  @Override
  public void finish() {
    if (currentItem != null && mediaViewer.getCurrentImage() != null) {
      Intent returnIntent = new Intent();
      returnIntent.putExtra("SelectedImage", currentItem.uri.toString());
      setResult(RESULT_OK, returnIntent);
    }

    super.finish();
  }

  /**
   * Marks the activity as resumed while keeping the load flag unchanged, so the slideshow starts
   * here only if the folder is already loaded.
   */
  @Override
  public final void onActivityReady() {
    super.onActivityReady();
    startSlideshowIfReady(true, isVisible);
  }

  public RandomMediaViewerActivity() {
    super(true, false, null);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

    Bundle extras = getIntent().getExtras();
    // Without extras there is no Uri to read, so the activity closes before any layout is set.
    if (extras == null) {
      finish();
      return;
    }

    // Make sure the app object is initialized
    MediaBrowserApp.initialize((Context) this);

    String mediaSourceUriString = extras.getString("MediaItems");
    // Without a "MediaItems" extra the Uri is taken from SharedCollection.uriOf. If neither yields one, the activity
    // closes.
    Uri mediaSourceUri = (mediaSourceUriString != null) ? Uri.parse(mediaSourceUriString) : SharedCollection.uriOf(this, extras);
    if (mediaSourceUri == null) {
      // Invalid path
      finish();
      return;
    }

    setContentView(R.layout.activity_random_media_viewer);
    mediaViewer = (MediaViewer)findViewById(R.id.imageViewer);
    metaDataViewer = (MetaDataViewer)findViewById(R.id.metaDataViewer);

    String showExif = extras.getString("show_metadata", null);
    if ("1".equals(showExif)) {
      metaDataViewer.setExifTagFieldNames(
          new MetaDataViewer.ExifFieldNames(sharedPreferences));
    }
    // Keeps the screen on for as long as the slideshow window is shown.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    try {
      MediaSource factory;
      // Reuses the source of a folder cached under key -1 for this Uri, the slot
      // AddMediaSourceActivity.onLoaded fills; otherwise a source is chosen from the Uri.
      MediaFolder cachedItem = MediaBrowserApp.mediaItemCache.get(-1, mediaSourceUri);
      if (cachedItem != null) {
        factory = cachedItem.source;
      } else {
        factory = wq.sourceFor(mediaSourceUri);
      }

      imageLoader = new FolderLoader(
          factory,
          mediaSourceUri,
          LoadRequest.DEFAULT,
          this,
          new CollectionLoader.Listener() {
            @Override
            public void onLoadFailed(MediaItemNotFoundException ex, LoadRequest request) {
              // The activity finishes first, then ex.sourceFactory.release() is called.
              MediaBrowserApp.logException(ex);
              finish();
              ex.sourceFactory.release();
            }

            @Override
            public void onLoaded(MediaFolder mediaItem, LoadRequest request) {
              // The null checks ignore a result that arrives after onDestroy or after an earlier
              // load; nulling imageLoader makes this a one-time path.
              if (mediaViewer != null && imageLoader != null) {
                imageLoader.cancel();
                imageLoader = null;

                currentItem = mediaItem;
                startSlideshowIfReady(isResumed, true);
              }
            }
          });
    } catch (InstantiationException ex) {
      MediaBrowserApp.logException(ex);
    }

    startAuthentication(true);
  }

  @Override
  public void onDestroy() {
    if (currentItem != null) {
      // currentItem.source.release() is called before the reference is dropped.
      currentItem.source.release();
      currentItem = null;
    }
    if (imageLoader != null) {
      imageLoader.cancel();
      imageLoader = null;
    }

    if (slideshow != null) {
      // Stop slideshow and image preloader
      slideshow.stop();
      slideshow = null;
    }

    if (mediaViewer != null) {
      mediaViewer.release();
      mediaViewer = null;
    }

    if (metaDataViewer != null) {
      metaDataViewer.clearValues();
      metaDataViewer = null;
    }

    super.onDestroy();
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    switch (keyCode) {
      default:
        return super.onKeyUp(keyCode, event);
      case KeyEvent.KEYCODE_DPAD_UP:
      case KeyEvent.KEYCODE_DPAD_DOWN:
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_RIGHT:
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_MENU:
      case KeyEvent.KEYCODE_BACK:
        finish();
        return true;
    }
  }

  @Override
  public void onPause() {
    if (slideshow != null) {
      slideshow.pause();
    }

    super.onPause();
  }

  @Override
  protected void onActivityResumed() {
    super.onActivityResumed();
    // The user ended the external viewer: the activity ends. Else the slideshow that onPause paused goes on
    if (resultAllowed != null && !resultAllowed) {
      finish();
    } else if (slideshow != null) {
      slideshow.resume();
    }
  }
}
