package com.alsarix.MediaBrowser.util;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The browser's grid: moves the focus by cells and expands the app bar when the focus reaches the
 * first row
 */
public class GridViewerLayoutManager extends GridLayoutManager {
    /** The grid is used by touch, not by keys */
    public boolean touchMode;

    public GridViewerLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /** Expands or collapses the app bar above the grid */
    public void onExpandAppBar(boolean expand) {
    }

    /** @param direction View.FOCUS_LEFT, FOCUS_RIGHT, FOCUS_UP or FOCUS_DOWN */
    public int getNextFocusPosition(int position, int direction) {
        switch (direction) {
            case View.FOCUS_LEFT:
                return position - 1;
            case View.FOCUS_RIGHT:
                return position + 1;
            case View.FOCUS_UP:
                return position - getSpanCount();
            case View.FOCUS_DOWN:
                return position + getSpanCount();
            default:
                return position;
        }
    }

    public View getItemView(int position) {
        return findViewByPosition(position);
    }

    @Override
    public View onInterceptFocusSearch(View focused, int direction) {
        if (!touchMode && focused.getLayoutParams() instanceof RecyclerView.LayoutParams
                && getNextFocusPosition(getPosition(focused), direction) < getSpanCount())
            onExpandAppBar(true);
        return super.onInterceptFocusSearch(focused, direction);
    }
}
