/*
 * Shows a dialog-sized list of media source types and lets the user configure one of them. Each
 * row pairs a title with a setup fragment that is attached under that row only when its title is
 * tapped, and only one setup is attached at a time. After a recreation, the setup found under a
 * row's title tag is moved into that row's new container with its saved state. When a load
 * succeeds, the folder is cached under key -1 and its Uri is returned to the caller as the
 * activity result.
 */
package com.alsarix.MediaBrowser;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;
import com.alsarix.MediaBrowser.core.activity.AuthenticationActivity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Collections;

import org.parceler.CollectionLoader;
import org.parceler.LoadRequest;
import org.parceler.MediaFolder;
import org.parceler.CollectionRetry;
import org.parceler.SourceSetup;
import org.parceler.AmazonCloudDriveSetup;
import org.parceler.DropboxSetup;
import org.parceler.FlickrSetup;
import org.parceler.GoogleDriveSetup;
import org.parceler.LocalFilesSetup;
import org.parceler.OneDriveSetup;
import org.parceler.wr;
import org.parceler.SmbSetup;
import org.parceler.wu;
import org.parceler.SyncSetup;
import org.parceler.SmugmugSetup;
import org.parceler.UpnpSetup;
import org.parceler.WebDavSetup;
import org.parceler.xf;
import org.parceler.ZenfolioSetup;

public class AddMediaSourceActivity extends AuthenticationActivity
    implements CollectionLoader.Listener  {
  private final static String TAG = AddMediaSourceActivity.class.getSimpleName();
  /**
   * Light and dark theme pair handed to the base class through the constructor.
   */
  private static int[] themes = new int[] {
      R.style.MediaBrowser_FullscreenTheme_Light,
      R.style.MediaBrowser_FullscreenTheme_Dark,
  };
  /**
   * The setup fragment currently attached, or null before the first tap and after onDestroy; it is
   * compared by reference, so tapping the selected row again does nothing.
   */
  private SourceSetup selectedSource;
  /**
   * One row: a setup fragment, its display title and a freshly generated view id that becomes the
   * id of the row's fragment container, so ids differ on every onCreate and restored fragments are
   * matched by title instead.
   */
  static final class MediaSourceItem
      implements Comparable {
    public MediaSourceItem(SourceSetup mediaSource, String title) {
      this.title = title;
      this.source = mediaSource;
      this.viewId = View.generateViewId();
    }
    public final String title;
    public final SourceSetup source;
    public final int viewId;

    /**
     * Orders rows by String.compareTo on titles, which is case-sensitive and compares UTF-16 code
     * units, so an upper-case initial sorts before any lower-case one; a non-MediaSourceItem
     * argument throws ClassCastException.
     */
    @Override
    public final int compareTo(Object other) {
      MediaSourceItem item = (MediaSourceItem)other;
      return this.title.compareTo(item.title);
    }
  }

  ScrollView scrollView;

  /**
   * The base class gets the first chance to handle the missing item, with a CollectionRetry bound
   * to the same request and this listener; only if it declines does a toast show the exception
   * message, or the generic error text when the message is null.
   */
  @Override
  public final void onLoadFailed(MediaItemNotFoundException ex, LoadRequest request) {
    if (!super.handleMediaItemNotFound(ex, new CollectionRetry(ex, request, this))) {
      String message = ex.getLocalizedMessage();
      if (message == null) {
        message = getString(R.string.error_generic_error);
      }
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Caches the folder under key -1, the slot RandomMediaViewerActivity.onCreate reads, then
   * returns its Uri string as "MediaItem.Uri" with RESULT_OK and closes.
   */
  @Override
  public final void onLoaded(MediaFolder mediaItem, LoadRequest request) {
    //
    // Return result item
    //
    MediaBrowserApp.mediaItemCache.put(-1, mediaItem);
    Intent returnIntent = new Intent();
    returnIntent.putExtra("MediaItem.Uri", mediaItem.uri.toString());
    setResult(RESULT_OK, returnIntent);
    finish();
  }

  public AddMediaSourceActivity() {
    super(false, true, themes);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_add_mediasource);

    // Widens the window to at least 90% of the screen width, e.g. 1080 px gives 972; a negative
    // layout constant such as MATCH_PARENT (-1) loses to the computed width.
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    int width = metrics.widthPixels * 90 / 100;
    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.width = Math.max(params.width, width);
    getWindow().setAttributes(params);

    ViewGroup navList = (ViewGroup)findViewById(R.id.navList);
    // Cleared so the container holds only the rows built below.
    navList.removeAllViews();
    scrollView = (ScrollView)findViewById(R.id.idScrollView);

    ArrayList<MediaSourceItem> sources = new ArrayList<>();
    sources.add(new MediaSourceItem(SyncSetup.newInstance(wu.ROOT, false), getString(R.string.sync_name)));
    sources.add(new MediaSourceItem(new UpnpSetup(), getString(R.string.upnp_name)));
    sources.add(new MediaSourceItem(new LocalFilesSetup(), getString(R.string.localfiles_name)));
    sources.add(new MediaSourceItem(new WebDavSetup(), "WebDAV"));
    sources.add(new MediaSourceItem(new DropboxSetup(), getString(R.string.dropbox_name)));
    sources.add(new MediaSourceItem(new GoogleDriveSetup(), getString(R.string.google_drive_name)));
    sources.add(new MediaSourceItem(new OneDriveSetup(), getString(R.string.microsoft_onedrive_name)));
    sources.add(new MediaSourceItem(new AmazonCloudDriveSetup(), getString(R.string.amazon_clouddrive_name)));
    sources.add(new MediaSourceItem(new FlickrSetup(), getString(R.string.flickr_name)));
    sources.add(new MediaSourceItem(new SmugmugSetup(), "SmugMug"));
    sources.add(new MediaSourceItem(SmbSetup.newInstance(wr.ROOT), getString(R.string.smb_protocol_name)));
    sources.add(new MediaSourceItem(ZenfolioSetup.newInstance(xf.ROOT), "Zenfolio"));

    // Rows appear in title order, so the order follows the localized strings, not the order they
    // were added.
    Collections.sort(sources);

    // Add fragments
    for (final MediaSourceItem sourceItem : sources) {
      final View itemView = View.inflate(this, R.layout.add_mediasource_item, null);
      TextView t = (TextView)itemView.findViewById(R.id.idTitle);
      t.setText(sourceItem.title);
      t.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Only a tap on a different row swaps fragments; the previous setup is removed first so
          // just one setup is attached at a time.
          if (selectedSource != sourceItem.source) {
            // User switched source
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (selectedSource != null) {
              transaction.remove(selectedSource);
            }
            selectedSource = sourceItem.source;
            // The title is the fragment tag that the restore step in onCreate searches for.
            transaction.add(sourceItem.viewId, selectedSource, sourceItem.title);
            transaction.commit();

            // Scroll the selected item into view once its fragment is laid out
            scrollView.postDelayed(new Runnable() {
              @Override
              public void run() {
                Rect rect = new Rect();
                scrollView.getDrawingRect(rect);
                int top = itemView.getTop();
                int bottom = itemView.getBottom();
                // Scrolls just far enough to bring the row's bottom edge into view, e.g. scrollY
                // 200, height 800 and row bottom 1150 give 200 + (1150 - 1000) = 350.
                if (bottom > rect.bottom) {
                  int scrollPos = scrollView.getScrollY();
                  scrollPos += bottom - (scrollPos + scrollView.getHeight());
                  scrollView.smoothScrollTo(0, scrollPos);
                }
              }
            }, 100);
          }
        }
      });

      ViewGroup containerView = (ViewGroup)itemView.findViewById(R.id.fragment_container);
      // Gives the container the row's generated id, the target for the transaction adds in the
      // click handler and below.
      containerView.setId(sourceItem.viewId);
      // After a recreation, e.g. a rotation, the restored setup's container id is gone: this row's
      // setup takes its place with its saved state.
      Fragment restored = getSupportFragmentManager().findFragmentByTag(sourceItem.title);
      if (restored != null) {
        // The old fragment's saved state is copied into this row's new setup before the old one is
        // removed, and commitNow applies the swap synchronously during onCreate.
        sourceItem.source.setInitialSavedState(getSupportFragmentManager().saveFragmentInstanceState(restored));
        selectedSource = sourceItem.source;
        getSupportFragmentManager().beginTransaction().remove(restored).add(sourceItem.viewId, selectedSource, sourceItem.title).commitNow();
      }
      navList.addView(itemView);
    }
  }

  @Override
  public void onDestroy() {
    selectedSource = null;
    super.onDestroy();
  }

}
