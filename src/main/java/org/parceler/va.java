package org.parceler;

import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.activity.BrowserBaseActivity;
import com.alsarix.MediaBrowser.leanback.BackgroundLoadCallback;
import com.alsarix.MediaBrowser.leanback.LeanbackActivity;
import com.alsarix.MediaBrowser.util.BitmapLoaderAsyncTask;

/**
 * The leanback browser: a folder's sub-folders and its media as two rows; the selected item's
 * picture becomes the background
 */
public class va extends vf {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                ((BrowserBaseActivity) getActivity()).openItem((tw) item, false);
            }
        });
        setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                LeanbackActivity activity = (LeanbackActivity) getActivity();
                activity.cancelBackgroundLoader();
                if (item != null) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    Point size = new Point(metrics.widthPixels, metrics.heightPixels);
                    activity.backgroundLoader = new BitmapLoaderAsyncTask((tw) item, size, 18, null, new BackgroundLoadCallback(activity, size));
                }
            }
        });
    }

    @Override
    public void a(BrowserBaseActivity.BrowserState state) {
        setTitle(state.title);
        ArrayObjectAdapter folders = new ArrayObjectAdapter(new vi());
        ArrayObjectAdapter media = new ArrayObjectAdapter(new vi());
        for (tw item : state.folder.m)
            (item.k() ? folders : media).add(item);
        ArrayObjectAdapter rows = new ArrayObjectAdapter(new ListRowPresenter());
        if (folders.size() > 0)
            rows.add(new ListRow(new HeaderItem(getString(R.string.leanback_folders)), folders));
        if (media.size() > 0)
            rows.add(new ListRow(new HeaderItem(getString(R.string.leanback_media)), media));
        setAdapter(rows);
    }
}
