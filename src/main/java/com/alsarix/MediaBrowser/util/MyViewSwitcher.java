package com.alsarix.MediaBrowser.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewSwitcher;

/**
 * A ViewSwitcher whose children can be replaced in place
 */
public class MyViewSwitcher extends ViewSwitcher {
    public MyViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Puts the new child at the old child's index */
    public void replaceView(View oldChild, View newChild) {
        int index = indexOfChild(oldChild);
        removeViewAt(index);
        addView(newChild, index);
    }
}
