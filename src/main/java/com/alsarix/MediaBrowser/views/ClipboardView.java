package com.alsarix.MediaBrowser.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.activity.MyAppCompatActivity;

import org.parceler.tw;

import java.util.ArrayList;
import java.util.List;

/**
 * The clipboard: a side panel with the items that the user copied, to be dropped into a folder
 */
public class ClipboardView extends LinearLayout {
    private final List<tw> items = new ArrayList<>();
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

    public void addItem(tw item) {
        items.add(item);
        TextView row = new TextView(getContext());
        row.setText(item.g);
        row.setTextColor(MyAppCompatActivity.getThemeColor(getContext(), R.attr.actionbar_subtitle));
        addView(row);
    }
}
