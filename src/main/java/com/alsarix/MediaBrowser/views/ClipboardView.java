package com.alsarix.MediaBrowser.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.activity.MyAppCompatActivity;

import org.parceler.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The clipboard: a side panel with the items that the user copied, to be dragged into a folder.
 * Bookmarks dragged from elsewhere are copied into it.
 */
public class ClipboardView extends LinearLayout implements DragView.DropTarget {
    private final List<MediaItem> items = new ArrayList<>();
    private MyRecyclerView.DropEventListener dropListener;
    private DragView dragView;

    public ClipboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(MyAppCompatActivity.getThemeColor(context, R.attr.actionbar_border));
        TextView title = new TextView(context);
        title.setText(R.string.clipboard_title);
        title.setTextColor(MyAppCompatActivity.getThemeColor(context, R.attr.actionbar_title));
        addView(title);
    }

    /**
     * Connects the clipboard to the screen
     *
     * @param dragView null where there is no dragging (TV)
     */
    public void attach(MyRecyclerView.DropEventListener listener, DragView dragView) {
        this.dropListener = listener;
        this.dragView = dragView;
    }

    public void detach() {
        dropListener = null;
        dragView = null;
    }

    public void release() {
        detach();
        items.clear();
    }

    public boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    public void setOpen(boolean open) {
        setVisibility(open ? VISIBLE : GONE);
    }

    /** Adds a row that a touch picks up and drags */
    public void addItem(final MediaItem item) {
        items.add(item);
        final TextView row = new TextView(getContext());
        row.setText(item.title);
        row.setTextColor(MyAppCompatActivity.getThemeColor(getContext(), R.attr.actionbar_subtitle));
        row.setPadding(0, 24, 0, 24);
        row.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (dragView == null || event.getActionMasked() != MotionEvent.ACTION_DOWN)
                    return false;
                dragView.startDrag((Activity) getContext(), ClipboardView.this, item, row, (int) event.getRawX(), (int) event.getRawY(), false, null);
                return true;
            }
        });
        addView(row);
    }

    /** Takes bookmarks that may be copied, from anywhere but itself */
    @Override
    public int getDropEffect(View draggedView, MediaItem item) {
        return draggedView == this || !item.hasBookmarkMenu() || item.hasFlag(MediaItem.FLAG_NO_COPY) ? DragView.DROP_NONE : DragView.DROP_COPY;
    }

    @Override
    public boolean acceptDrop(View draggedView, MediaItem item) {
        addItem(item);
        return true;
    }
}
