package com.alsarix.MediaBrowser.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.activity.BrowserBaseActivity;
import com.alsarix.MediaBrowser.core.activity.MyAppCompatActivity;

/**
 * The browser's action bar: icon, title and subtitle, and the sort, refresh, add and menu buttons
 */
public class CustomActionBar extends LinearLayout {
    /** Colour of the buttons, from the theme */
    public static int buttonColor;

    /** Receives the sort style that the user picked, an index into the string-array sort_styles */
    public interface SortHandler {
        void onSortStyleSelected(int position);
    }

    private final ImageView icon;
    private final TextView title;
    private final TextView subtitle;
    private final TextView sortBtn;
    private final TextView refreshBtn;
    private final TextView addBtn;
    private final TextView menuBtn;
    private SortHandler sortHandler;
    private String[] sortNames = new String[0];
    private int[] sorts = new int[0];

    public CustomActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(MyAppCompatActivity.getThemeColor(context, R.attr.actionbar_border));
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        icon = new ImageView(context);
        addView(icon, new LayoutParams(size, size));

        LinearLayout titles = new LinearLayout(context);
        titles.setOrientation(VERTICAL);
        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setSingleLine();
        title.setTextColor(MyAppCompatActivity.getThemeColor(context, R.attr.actionbar_title));
        subtitle = new TextView(context);
        subtitle.setSingleLine();
        subtitle.setTextColor(MyAppCompatActivity.getThemeColor(context, R.attr.actionbar_subtitle));
        titles.addView(title);
        titles.addView(subtitle);
        addView(titles, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        sortBtn = button(R.string.btn_sort);
        refreshBtn = button(R.string.btn_refresh);
        addBtn = button(R.string.btn_add);
        menuBtn = button(R.string.btn_menu);
        sortBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortMenu();
            }
        });
        refreshBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BrowserBaseActivity) getContext()).refreshBrowser(false);
            }
        });
    }

    /** The screen sets buttonColor once the bar is made */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        for (TextView button : new TextView[]{sortBtn, refreshBtn, addBtn, menuBtn})
            button.setTextColor(buttonColor);
    }

    private TextView button(int text) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.list_item_bkgr);
        button.setFocusable(true);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        return button;
    }

    private void showSortMenu() {
        PopupMenu popup = new PopupMenu(getContext(), sortBtn);
        for (int sort : sorts)
            popup.getMenu().add(0, sort, 0, sortNames[sort]);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (sortHandler != null)
                    sortHandler.onSortStyleSelected(item.getItemId());
                return true;
            }
        });
        popup.show();
    }

    public void setSortHandler(SortHandler handler) {
        sortHandler = handler;
    }

    /**
     * @param names the names of all sort styles
     * @param sorts the sort styles that the folder offers
     */
    public void setSortItems(String[] names, int[] sorts) {
        this.sortNames = names;
        this.sorts = sorts;
        sortBtn.setVisibility(sorts.length > 1 ? VISIBLE : GONE);
    }

    public void setMenuBtnHandler(OnClickListener handler) {
        menuBtn.setOnClickListener(handler);
    }

    public void setAddBtnHandler(OnClickListener handler) {
        addBtn.setOnClickListener(handler);
    }

    public void setRefreshBtnVisibility(int visibility) {
        refreshBtn.setVisibility(visibility);
    }

    /** Opens the menu, as its button does */
    public void showPopupMenu() {
        menuBtn.performClick();
    }

    public void setTitles(CharSequence title, CharSequence subtitle) {
        this.title.setText(title);
        this.subtitle.setText(subtitle);
        this.subtitle.setVisibility(subtitle != null ? VISIBLE : GONE);
    }

    public void setIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
    }

    public View getAddBtn() {
        return addBtn;
    }
}
