/*
 * Builds a browse screen with one card row per back-stack level plus an options row, and turns
 * clicks and selections into calls on the hosting activity. show() rebuilds every row from
 * LeanbackActivity's back stack and uses each level index as the row id. The click listener relies
 * on that id to trim the stack before it opens an item. Each card's view holder keeps at most one
 * thumbnail load and one retained image. Selecting a media card starts a screen-sized background
 * load on the activity.
 */
package org.parceler;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import java.util.Arrays;

import com.alsarix.MediaBrowser.PreferencesActivity;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.activity.BrowserBaseActivity;
import com.alsarix.MediaBrowser.core.activity.HtmlViewerActivity;
import com.alsarix.MediaBrowser.leanback.BackgroundLoadCallback;
import com.alsarix.MediaBrowser.leanback.LeanbackActivity;
import com.alsarix.MediaBrowser.leanback.util.CustomTitleView;
import com.alsarix.MediaBrowser.util.BitmapLoaderAsyncTask;

/**
 * The leanback browser: a row of cards for each level of the browser, from the home screen to the
 * folder that is open, and a row of options; the selected item's picture becomes the background
 */
public class LeanbackBrowseFragment extends LeanbackFragment {
    /** The options row: settings and help */
    private static final Integer[] options = {R.string.action_settings, R.string.action_help};

    /** A card: the item's title under its thumbnail, loaded in the background as the grid loads it */
    public static final class CardPresenter extends Presenter {
        /**
         * Owns the card's current load and the image it retains. show() runs on both bind and
         * unbind, so the old image is given back and stale loads cannot overwrite the card.
         */
        static final class CardViewHolder extends Presenter.ViewHolder implements BitmapLoaderAsyncTask.Callback {
            private BitmapLoaderAsyncTask loader;
            private LoadedImage image;

            CardViewHolder(ImageCardView card) {
                super(card);
            }

            /** Loads the item's thumbnail into the card; null gives back the one shown */
            void show(MediaItem item) {
                // Cancels any earlier load and releases the retained image before clearing the
                // picture, so the holder never keeps more than one reference.
                if (loader != null)
                    loader.cancel();
                if (image != null)
                    image.release();
                image = null;
                ((ImageCardView) view).setMainImage(null);
                // The task is kept so that its result can be matched in onLoadComplete. A null
                // item leaves no load pending.
                loader = item == null ? null : new BitmapLoaderAsyncTask(item, size(view), 18, null, this);
            }

            @Override
            public void onLoadComplete(BitmapLoaderAsyncTask task, LoadedImage result, Exception error) {
                // Results from a load that has since been replaced are ignored, and so are
                // failures, which leave the card blank.
                if (task == loader && result != null) {
                    // Takes the card's own reference, which the next show() gives back.
                    result.retain();
                    image = result;
                    ((ImageCardView) view).setMainImage(new BitmapDrawable(view.getResources(), result.getBitmap()));
                }
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            ImageCardView card = new ImageCardView(parent.getContext());
            card.setFocusable(true);
            card.setFocusableInTouchMode(true);
            // Cards are 160 dp wide at 4:3 (320 x 240 px at density 2), the same size the
            // thumbnail loads request.
            Point size = size(parent);
            card.setMainImageDimensions(size.x, size.y);
            return new CardViewHolder(card);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            ((ImageCardView) viewHolder.view).setTitleText(((MediaItem) item).title);
            ((CardViewHolder) viewHolder).show((MediaItem) item);
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
            ((CardViewHolder) viewHolder).show(null);
        }

        private static Point size(View view) {
            int width = (int) (view.getResources().getDisplayMetrics().density * 160);
            return new Point(width, width * 3 / 4);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back goes up a level (LeanbackActivity), and at the first level closes the screen
        setHeadersTransitionOnBackEnabled(false);
        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                BrowserBaseActivity activity = (BrowserBaseActivity) getActivity();
                // Row ids are back-stack levels. With four levels, clicking a card in row 1 pops
                // levels 2 and 3 before the item opens.
                if (item instanceof MediaItem) {
                    // an item of an upper row opens from its level: the levels below it close
                    while (LeanbackActivity.getBackStack().size() > row.getId() + 1)
                        LeanbackActivity.getBackStack().pop();
                    activity.openItem((MediaItem) item, false);
                } else if (R.string.action_settings == (Integer) item) {
                    // Opens the settings screen for a result, with request code 3.
                    activity.startActivityForResult(new Intent(activity, PreferencesActivity.class), 3);
                } else {
                    // The only other option is help, which opens the HTML viewer in mode 1.
                    HtmlViewerActivity.startWithMode(activity, 1);
                }
            }
        });
        setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                LeanbackActivity activity = (LeanbackActivity) getActivity();
                // Every selection cancels the previous background load, so only the latest
                // selected item can set the background. Selecting an option just stops the load.
                activity.cancelBackgroundLoader();
                if (item instanceof MediaItem) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    Point size = new Point(metrics.widthPixels, metrics.heightPixels);
                    // Loads the item's picture at full display size for BackgroundLoadCallback.
                    // The task is stored on the activity so the next selection can cancel it.
                    activity.backgroundLoader = new BitmapLoaderAsyncTask((MediaItem) item, size, 18, null, new BackgroundLoadCallback(activity, size));
                }
            }
        });
    }

    @Override
    public void show(BrowserBaseActivity.BrowserState state) {
        setTitle(state.title);
        ((CustomTitleView) getTitleView()).setSubTitle(state.subtitle);
        BrowserBaseActivity.BackStack levels = LeanbackActivity.getBackStack();
        // Each show() builds a new adapter instead of patching the old rows.
        ArrayObjectAdapter rows = new ArrayObjectAdapter(new ListRowPresenter());
        for (int level = 0; level < levels.size(); level++) {
            ArrayObjectAdapter cards = new ArrayObjectAdapter(new CardPresenter());
            // The cards list the level folder's children in their stored order.
            cards.addAll(0, levels.get(level).folder.children);
            // The header id is the level index, which the click listener reads back as
            // row.getId().
            rows.add(new ListRow(new HeaderItem(level, levels.get(level).title), cards));
        }
        ArrayObjectAdapter optionItems = new ArrayObjectAdapter(new OptionPresenter());
        optionItems.addAll(0, Arrays.asList(options));
        // The options row gets id -1, so it never matches a level.
        rows.add(new ListRow(new HeaderItem(-1, getString(R.string.leanback_options)), optionItems));
        setAdapter(rows);
        // Selects the row of the deepest level, which is the folder just opened.
        setSelectedPosition(levels.size() - 1);
    }
}
