package org.parceler;

import androidx.leanback.app.BrowseSupportFragment;

import com.alsarix.MediaBrowser.core.activity.BrowserBaseActivity;

/**
 * Base of the leanback browser's fragments: shows a level of the browser
 */
public abstract class LeanbackFragment extends BrowseSupportFragment {

    /** Shows the level */
    public abstract void show(BrowserBaseActivity.BrowserState state);

    /** Back goes up a level; @return false at the first level, where the screen closes */
    public boolean onBack() {
        return ((BrowserBaseActivity) getActivity()).openItem(null, false);
    }
}
