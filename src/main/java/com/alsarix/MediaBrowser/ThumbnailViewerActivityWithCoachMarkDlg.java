/*
 * Adds a one-time pair of coach marks to the thumbnail grid once the activity is ready. If
 * CoachMarks.create returns an instance, a global layout listener on the base layout waits for the
 * next layout pass, attaches marks to the add button and the first grid item, then unregisters
 * itself; otherwise onCoachMarksDone is called at once. onDestroy removes the listener if that
 * layout pass never came.
 */
package com.alsarix.MediaBrowser;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.alsarix.MediaBrowser.util.GridViewerLayoutManager;

import java.util.Locale;

import org.parceler.CoachMarks;

public class ThumbnailViewerActivityWithCoachMarkDlg extends ThumbnailViewerActivity {
  /**
   * Set in onCreate; the layout listener is registered on its view tree observer.
   */
  private ViewGroup baseLayout;         // Used to generate the first coachmark
  private CoachMarks coachMark;               // Used to generate the first coachmark
  private ViewTreeObserver.OnGlobalLayoutListener coachMarkLayoutListener;

  @Override
  public final void onActivityReady() {
    super.onActivityReady();

    // Show coachmark dialog
    Locale.getDefault();
    coachMark = CoachMarks.create(this);
    if (coachMark != null) {
      coachMarkLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          // Nulling coachMark makes the marks get added on one layout pass only, even if the
          // listener fires again before it is removed.
          if (coachMark != null) {
            coachMark.add(actionBar.getAddBtn(), getString(R.string.coachmark_add_folder));
            final View view = ((GridViewerLayoutManager)recyclerView.getLayoutManager()).getItemView(0);
            coachMark.add(view, getString(R.string.coachmark_long_click_to_delete));
            coachMark = null;
          }

          // Removes itself after the first callback, so the listener does no more work on later
          // layouts.
          baseLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          coachMarkLayoutListener = null;
        }
      };
      baseLayout.getViewTreeObserver().addOnGlobalLayoutListener(coachMarkLayoutListener);

    } else {
      // Skip coachmarks
      onCoachMarksDone();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    baseLayout = (ViewGroup)findViewById(R.id.base_layout);
  }

  @Override
  public void onDestroy() {
    // A non-null listener means no layout pass has run since registration, so it is still attached
    // and must be removed here.
    if (coachMarkLayoutListener != null) {
      baseLayout.getViewTreeObserver().removeOnGlobalLayoutListener(coachMarkLayoutListener);
      coachMarkLayoutListener = null;
    }

    baseLayout = null;

    super.onDestroy();
  }

}
