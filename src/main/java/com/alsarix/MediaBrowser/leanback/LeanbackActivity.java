/*
 * Hosts the leanback browser. onCreate reads theme colors into static fields of the presenter,
 * grid cell and badge classes, then reads the background drawable from the theme. It adds a
 * LeanbackBrowseFragment on first creation and attaches a BackgroundManager to the window. The
 * fragment in R.id.fragmentContainer receives refreshed browser states and gets first say on the
 * back key. The background is shared with BackgroundLoadCallback through the public
 * backgroundHelper, backgroundDrawable and backgroundLoader fields. onStop cancels the loader and
 * releases the manager, onActivityStarted sets the drawable again, and onDestroy nulls the manager
 * so late callbacks do nothing.
 */
package com.alsarix.MediaBrowser.leanback;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.BackgroundManager;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;
import com.alsarix.MediaBrowser.core.activity.BrowserBaseActivity;
import com.alsarix.MediaBrowser.core.activity.MyAppCompatActivity;
import com.alsarix.MediaBrowser.util.BitmapLoaderAsyncTask;

import org.parceler.GridAdapter;
import org.parceler.GridCell;
import org.parceler.LoadRequest;
import org.parceler.LeanbackBrowseFragment;
import org.parceler.LeanbackFragment;
import org.parceler.OptionPresenter;
import org.parceler.yh;
import org.parceler.Badge;

public class LeanbackActivity extends BrowserBaseActivity {

    /**
     * Two theme ids, light then dark, handed to the superclass constructor.
     */
    private static final int[] themeIds = new int[]{R.style.MediaBrowser_LeanbackTheme_Light, R.style.MediaBrowser_LeanbackTheme_Dark};

    /**
     * Null before onCreate and after onDestroy. BackgroundLoadCallback checks it before touching
     * the background.
     */
    public BackgroundManager backgroundHelper;
    /**
     * Starts as the theme's drawable from onCreate and is the fallback when a loaded image cannot
     * be used.
     */
    public Drawable backgroundDrawable;
    /**
     * The loader in flight, if any. It is cleared by BackgroundLoadCallback on completion and by
     * cancelBackgroundLoader.
     */
    public BitmapLoaderAsyncTask backgroundLoader;

    public LeanbackActivity() {
        super(true, themeIds);
    }

    /**
     * Passes the refreshed back stack entry to the current leanback fragment.
     */
    @Override
    public final void updateBrowser(BrowserBaseActivity.BrowserState refreshedView) {
        // Only a LeanbackFragment in the container receives the entry; any other fragment leaves it
        // unused.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (fragment instanceof LeanbackFragment) {
            LeanbackFragment leanbackFragment = (LeanbackFragment) fragment;
            leanbackFragment.show(refreshedView);
        }
    }

    @Override
    public final void onActivityStarted() {
        super.onActivityStarted();
        // Re-applies the theme drawable read in onCreate on every start. onStop calls
        // backgroundHelper.release(), and a later loaded image may have replaced the drawable.
        backgroundHelper.setDrawable(backgroundDrawable);
    }

    @Override
    public final void onActivityResumed() {
        super.onActivityResumed();
        setAutoOrientation();
    }

    @Override
    public final void handleMediaItemNotFound(MediaItemNotFoundException exception, LoadRequest request) {
        // The superclass handles the error first. Only then is the top state inspected, and one
        // without the FLAG_OPENED bit stays on the stack.
        super.handleMediaItemNotFound(exception, request);
        // Drop the top back stack entry if it was opened from its parent
        if((backStack.lastElement().flags & BrowserState.FLAG_OPENED) != 0) {
            backStack.pop();
        }
    }

    /**
     * @return the real application context
     */
    @Override
    public Context getApplicationContext() {
        return super.getApplicationContext();
    }

    /**
     * backStack is static, so it is reachable here without an activity instance.
     */
    public static BrowserBaseActivity.BackStack getBackStack() {
        return backStack;
    }

    /**
     * Cancels and forgets the running loader. onStop calls this before releasing the background
     * manager.
     */
    public final void cancelBackgroundLoader() {
        if (backgroundLoader != null) {
            backgroundLoader.cancel();
            backgroundLoader = null;
        }
    }

    /**
     * Lets the current leanback fragment handle the back key first.
     */
    @Override
    public void onBackPressed() {
        boolean finish = true;

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (fragment instanceof LeanbackFragment) {
            LeanbackFragment leanbackFragment = (LeanbackFragment) fragment;
            // When onBack() returns true the fragment consumed the key, and the activity is not
            // finished.
            finish = !leanbackFragment.onBack();
        }

        // Without a LeanbackFragment in the container, the key always goes to the default
        // handling.
        if(finish) super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These static setup calls and the theme colors below run before setContentView and before
        // the browse fragment is added.
        GridAdapter.updateThumbSize();

        yh.b();

        // Prepare leanback theme color
        OptionPresenter.textColor = MyAppCompatActivity.getThemeColor(this, R.attr.leanback_options_item_text);
        // The colors go into static fields, so every presenter, cell and badge shares the values
        // of the most recently created LeanbackActivity.
        OptionPresenter.boxColor = MyAppCompatActivity.getThemeColor(this, R.attr.leanback_options_item_bkgr);
        OptionPresenter.selectedBoxColor = MyAppCompatActivity.getThemeColor(this, R.attr.leanback_options_item_selected_bkgr);

        // Prepare theme color
        GridCell.textBackgroundColor = MyAppCompatActivity.getThemeColor(this, R.attr.browser_grid_item_text_bkgr);
        GridCell.titleColor = MyAppCompatActivity.getThemeColor(this, R.attr.browser_grid_item_title);
        GridCell.subtitleColor = MyAppCompatActivity.getThemeColor(this, R.attr.browser_grid_item_subtitle);

        Badge.color = MyAppCompatActivity.getThemeColor(this, R.attr.browser_badge_color);
        Badge.alertColor = MyAppCompatActivity.getThemeColor(this, R.attr.browser_alert_badge_color);


        // attrs holds only the background attribute. The checkThemeAttribute calls that follow do
        // not change it.
        int[] attrs = new int[1];
        attrs[0] = R.attr.leanback_background_drawable;
        checkThemeAttribute(this, R.attr.leanback_background_drawable);
        checkThemeAttribute(this, R.attr.leanback_headers_fragment_text_color);
        checkThemeAttribute(this, R.attr.leanback_options_item_text);
        checkThemeAttribute(this, R.attr.leanback_options_item_bkgr);
        checkThemeAttribute(this, R.attr.leanback_options_item_selected_bkgr);

        checkThemeAttribute(this, R.attr.leanback_title_text);
        checkThemeAttribute(this, R.attr.leanback_subtitle_text);

        checkThemeAttribute(this, R.attr.leanback_row_title_text);
        checkThemeAttribute(this, R.attr.leanback_row_subtitle_text);

        // getDrawable(0) reads the single attribute in attrs. After recycle the TypedArray is not
        // used again.
        TypedArray typedArray = obtainStyledAttributes(attrs);
        Drawable backgroundDrawable = typedArray.getDrawable(0);
        typedArray.recycle();

        this.backgroundDrawable = backgroundDrawable;
        setContentView(R.layout.activity_leanback);

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            LeanbackBrowseFragment browseFragment = new LeanbackBrowseFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, browseFragment).commit();
        }

        // Configure the background helper and attach it to the window
        backgroundHelper = BackgroundManager.getInstance(this);
        backgroundHelper.attach(getWindow());
        // With auto-release off, onStop releases the manager itself and onActivityStarted puts the
        // drawable back.
        backgroundHelper.setAutoReleaseOnStop(false);

    }

    @Override
    public void onDestroy() {
        // Once the manager is null, any loader callback that still arrives returns early.
        backgroundHelper = null;
        backgroundDrawable = null;
        MediaBrowserApp.cleanup();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // The loader is cancelled first, and only then is the manager released. The null check
        // covers a stop after onDestroy has run.
        cancelBackgroundLoader();
        if (backgroundHelper != null) backgroundHelper.release();
        super.onStop();
    }
}
