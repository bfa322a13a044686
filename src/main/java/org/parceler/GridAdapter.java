package org.parceler;

import android.app.Activity;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.util.BitmapLoaderAsyncTask;
import com.alsarix.MediaBrowser.views.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The browser's grid: a cell for each item of a folder, with its thumbnail loaded in the
 * background
 */
public class GridAdapter extends RecyclerView.Adapter<GridAdapter.CellHolder> {
    /** Largest side of a thumbnail, in pixels */
    private static int thumbSize;

    /** Receives what the user does with the cells */
    public interface Listener {
        /** A cell was tapped */
        boolean onItemClick(MediaItem item, View view);

        /** A cell was long-pressed: fills its context menu */
        boolean onCreateItemMenu(ContextMenu menu, MediaItem item);

        /** A cell is dragged from the point */
        void onItemDrag(MediaItem item, CellHolder holder, int x, int y);
    }

    /** A cell */
    public final class CellHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener, View.OnTouchListener, BitmapLoaderAsyncTask.Callback {
        private final GridCell cell;
        private MediaItem item;
        private BitmapLoaderAsyncTask loader;
        private LoadedImage image;
        /** Where the finger went down, and whether it was held long enough to drag */
        private float downX, downY;
        private boolean longPressed;

        CellHolder(GridCell cell) {
            super(cell);
            this.cell = cell;
            cell.setOnClickListener(this);
            cell.setOnCreateContextMenuListener(this);
            cell.setOnTouchListener(this);
        }

        /** @return the view that a drag shows */
        public View getDragView() {
            return cell;
        }

        void bind(MediaItem item) {
            release();
            this.item = item;
            cell.bind(item);
            loader = new BitmapLoaderAsyncTask(item, new Point(thumbSize, thumbSize), 18, null, this);
        }

        void release() {
            if (loader != null)
                loader.cancel();
            loader = null;
            if (image != null)
                image.release();
            image = null;
        }

        @Override
        public void onLoadComplete(BitmapLoaderAsyncTask task, LoadedImage result, Exception error) {
            if (task != loader)
                return;
            loader = null;
            if (result != null) {
                result.retain();
                image = result;
                cell.setThumbnail(result.getBitmap());
            }
        }

        @Override
        public void onClick(View view) {
            if (item != null)
                listener.onItemClick(item, view);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            if (item != null)
                listener.onCreateItemMenu(menu, item);
            // the grid leaves the moves of a held finger to the cell, which may drag it
            longPressed = true;
            view.getParent().requestDisallowInterceptTouchEvent(true);
        }

        /** A finger that was held on the cell and then moves drags the item; the menu closes */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getRawX();
                downY = event.getRawY();
                longPressed = false;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && longPressed && item != null
                    && Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > ViewConfiguration.get(activity).getScaledTouchSlop()) {
                longPressed = false;
                activity.closeContextMenu();
                listener.onItemDrag(item, this, (int) event.getRawX(), (int) event.getRawY());
            }
            return false;
        }
    }

    private final MyRecyclerView recyclerView;
    private final View emptyHint;
    private final Listener listener;
    private final Activity activity;
    private final Set<CellHolder> holders = new HashSet<>();
    private final List<MediaItem> items = new ArrayList<>();
    private MediaFolder folder;

    public GridAdapter(MyRecyclerView recyclerView, View emptyHint, Listener listener, Activity activity, ViewGroup root) {
        this.recyclerView = recyclerView;
        this.emptyHint = emptyHint;
        this.listener = listener;
        this.activity = activity;
    }

    /** Sets the size of the thumbnails from the display: two to a row */
    public static void updateThumbSize() {
        DisplayMetrics metrics = MediaBrowserApp.getAppContext().getResources().getDisplayMetrics();
        thumbSize = Math.max(1, Math.min(metrics.widthPixels, metrics.heightPixels) / 2);
    }

    /**
     * Shows the items of a folder
     *
     * @param selectedPath the item to scroll to, or null
     */
    public void show(MediaFolder folder, Uri selectedPath, boolean scroll) {
        this.folder = folder;
        items.clear();
        items.addAll(folder.children);
        notifyDataSetChanged();
        emptyHint.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        for (int i = 0; scroll && selectedPath != null && i < items.size(); i++)
            if (selectedPath.equals(items.get(i).uri))
                recyclerView.scrollToPosition(i);
    }

    public MediaItem getItem(int position) {
        return items.get(position);
    }

    /** Deletes an item from the folder */
    public void remove(MediaItem item) {
        int position = items.indexOf(item);
        if (position < 0)
            return;
        items.remove(position);
        folder.children.remove(item);
        folder.dirty = true;
        notifyItemRemoved(position);
        emptyHint.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Adds an item to the folder */
    public void add(MediaItem item) {
        folder.addChild(item);
        items.add(item);
        notifyItemInserted(items.size() - 1);
        emptyHint.setVisibility(View.GONE);
    }

    /** Lays out all cells again */
    public void relayout() {
        notifyDataSetChanged();
    }

    /** Stops the thumbnail loads; the cells load them again when they are shown */
    public void stopLoads() {
        for (CellHolder holder : holders)
            holder.release();
        notifyDataSetChanged();
    }

    /** Releases the cells and their thumbnails */
    public void release() {
        for (CellHolder holder : holders)
            holder.release();
        holders.clear();
        items.clear();
    }

    @Override
    public CellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CellHolder holder = new CellHolder(new GridCell(activity));
        holders.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(CellHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public void onViewRecycled(CellHolder holder) {
        holder.release();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
