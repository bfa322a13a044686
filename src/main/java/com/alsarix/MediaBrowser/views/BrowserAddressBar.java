package com.alsarix.MediaBrowser.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.activity.BrowserBaseActivity;
import com.alsarix.MediaBrowser.core.activity.MyAppCompatActivity;

/**
 * The levels of the browser, from the home screen to the folder that is shown; tapping a level
 * goes back to it
 */
public class BrowserAddressBar extends LinearLayout {

    public interface EventListener {
        void onLevelSelected(int index);
    }

    private EventListener listener;

    public BrowserAddressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the levels of the stack
     *
     * @param separator put between the levels, null for the default
     */
    public void setPath(BrowserBaseActivity.BackStack levels, String separator) {
        removeAllViews();
        int color = MyAppCompatActivity.getThemeColor(getContext(), R.attr.actionbar_subtitle);
        for (int i = 0; i < levels.size(); i++) {
            if (i > 0)
                addLevel(separator != null ? separator : " › ", color, -1);
            addLevel(levels.get(i).title, color, i);
        }
        TextView last = (TextView) getChildAt(getChildCount() - 1);
        last.setTextColor(MyAppCompatActivity.getThemeColor(getContext(), R.attr.actionbar_title));
        last.setTypeface(Typeface.DEFAULT_BOLD);
    }

    private void addLevel(String text, int color, final int index) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(color);
        view.setSingleLine();
        if (index >= 0) {
            int padding = (int) (6 * getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            view.setBackgroundResource(R.drawable.list_item_bkgr);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onLevelSelected(index);
                }
            });
        }
        addView(view);
    }
}
