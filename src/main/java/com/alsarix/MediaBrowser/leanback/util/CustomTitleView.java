/*
 * Supplies a leanback title bar by inflating its own layout and holding a title and a subtitle
 * text view, each hidden while its text is null. The nested adapter is what the browse framework
 * talks to. It forwards title changes to setTitle and ignores badge drawables and visibility
 * flags. It returns null for the search affordance view.
 */
package com.alsarix.MediaBrowser.leanback.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alsarix.MediaBrowser.R;

/**
 * A custom implementation of TitleView that can be used by implementors of
 * BrowseFragment
 */
public class CustomTitleView extends FrameLayout
    implements androidx.leanback.widget.TitleViewAdapter.Provider
{
    private TextView titleView;
    private TextView subTitleView;
    /**
     * The field initializer runs before the constructor body, so the adapter exists before
     * inflation. Because it is an inner class, each adapter is bound to this view instance.
     */
    private TitleViewAdapter adapter = new TitleViewAdapter();

    public CustomTitleView(Context context) {
        this(context, null);
    }

    public CustomTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        View root = inflate(context, R.layout.leanback_custom_titleview, this);
        titleView = (TextView) root.findViewById(R.id.idTitle);
        // Starting with null hides the title until a caller supplies text.
        setTitle(null);

        subTitleView = (TextView) root.findViewById(R.id.idSubTitle);
        setSubTitle(null);
    }

    @Override
    public androidx.leanback.widget.TitleViewAdapter getTitleViewAdapter() {
        return adapter;
    }

    public void setSubTitle(CharSequence title) {
        subTitleView.setText(title);
        // Only null hides the view; an empty string still leaves it VISIBLE and taking space.
        subTitleView.setVisibility(title != null ? VISIBLE : GONE);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(title != null ? VISIBLE : GONE);
    }

    public final class TitleViewAdapter extends androidx.leanback.widget.TitleViewAdapter {

        @Override
        public final void setTitle(CharSequence titleText) {
            // This is the only adapter callback that changes anything; the subtitle can be set
            // only on the outer view.
            CustomTitleView.this.setTitle(titleText);
        }

        @Override
        public final void setBadgeDrawable(Drawable drawable) {
            // Do nothing
        }

        @Override
        public final void updateComponentsVisibility(int flags) {
            // Not supported
        }

        @Override
        public final View getSearchAffordanceView() {
            return null;
        }
    }
}
