package com.alsarix.MediaBrowser.core.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.MediaViewerActivity;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;
import com.alsarix.MediaBrowser.sources.ShareSetup;
import com.google.android.material.snackbar.Snackbar;

import org.parceler.CollectionLoader;
import org.parceler.LoadRequest;
import org.parceler.MediaItem;
import org.parceler.MediaFolder;
import org.parceler.CollectionRetry;
import org.parceler.wq;
import org.parceler.DialogBuilder;

import java.util.Stack;

/**
 * Base of the browser screens: a stack of folder levels, shared by the screens, whose last level
 * is loaded from its source and shown.
 */
public abstract class BrowserBaseActivity extends AuthenticationActivity implements CollectionLoader.Listener {

    /** The levels of the browser, from the home screen to the folder that is shown */
    public static class BackStack extends Stack<BrowserState> {
    }

    /** One level of the browser */
    public static class BrowserState {
        /** Flags: the level was opened from its parent */
        public static final int FLAG_OPENED = 1;

        /** The folder, with its children once it is loaded */
        public MediaFolder folder;
        /** The item that was opened last in the folder */
        public Uri selectedPath;
        public String title;
        public String subtitle;
        public int flags;

        public BrowserState(MediaFolder folder, String title, String subtitle, int flags) {
            this.folder = folder;
            this.title = title;
            this.subtitle = subtitle;
            this.flags = flags;
        }
    }

    /** Receives the load of an item that is kept offline */
    public static class OfflineLoadListener implements CollectionLoader.Listener {
        private final BrowserBaseActivity activity;

        public OfflineLoadListener(BrowserBaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onLoadFailed(MediaItemNotFoundException e, LoadRequest request) {
            activity.loadTask = null;
            activity.handleMediaItemNotFound(e, request);
        }

        @Override
        public void onLoaded(MediaFolder result, LoadRequest request) {
            activity.loadTask = null;
        }
    }

    protected static BackStack backStack = new BackStack();

    /** The load of the folder that is shown, while it runs */
    protected CollectionLoader loadTask;
    /** A level that failed to load while a sign-in runs: its load after the sign-in opens it again */
    private BrowserState reopening;
    /** 1 when this screen is the first of its task, more when other screens lie below it */
    protected int historyDepth;
    /** Back was pressed once at the home screen; a second press exits */
    protected boolean backPressPending;
    /** Finishing this screen leaves the app, so the shared caches are freed */
    protected boolean finishOnExit = true;
    private boolean contentStarted;

    public BrowserBaseActivity(boolean useFullscreenLayout, int[] themeIds) {
        super(useFullscreenLayout, true, themeIds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        historyDepth = isTaskRoot() ? 1 : 2;
        // A new start of the app begins at the home screen
        if (backStack.isEmpty() || (savedInstanceState == null && isTaskRoot())) {
            backStack.clear();
            MediaFolder home = wq.getInstance().bookmarks;
            backStack.push(new BrowserState(home, home.title, null, 0));
        }
    }

    /**
     * The overlay (column count, bars) is set up on each start, and before the content on the
     * first; later starts prepare and load the content again in FullscreenActivity.onRestart
     */
    @Override
    protected void onActivityStarted() {
        super.onActivityStarted();
        refreshOverlay();
        if (!contentStarted) {
            contentStarted = true;
            startAuthentication(true);
        }
    }

    @Override
    public void onLoadContent() {
        super.onLoadContent();
        onBrowserStart();
    }

    /** Loads the level that is shown */
    public void onBrowserStart() {
        refreshBrowser(true);
    }

    /** Updates what lies over the content to the screen's configuration */
    public void refreshOverlay() {
    }

    /** Shows a level once it is loaded */
    public void updateBrowser(BrowserState browser) {
    }

    /** The coach marks were dismissed, or there were none */
    public void onCoachMarksDone() {
    }

    /**
     * Loads the last level again
     *
     * @param useCache whether the source may answer from its cache
     */
    public void refreshBrowser(boolean useCache) {
        if (loadTask != null)
            loadTask.cancel();
        reopening = null;
        BrowserState state = backStack.lastElement();
        LoadRequest request = useCache ? LoadRequest.DEFAULT : new LoadRequest(false, LoadRequest.DEFAULT.types, LoadRequest.DEFAULT.order);
        loadTask = state.folder.source.load(this, state.folder.uri, request, this);
    }

    /** Goes back to the level with this index, 0 being the home screen */
    public void navigateToLevel(int index) {
        while (backStack.size() > index + 1)
            backStack.pop();
        refreshBrowser(true);
    }

    /**
     * Opens a folder as a new level, or a media item in the viewer; null goes up a level
     *
     * @return false when there was nothing to open: null at the first level
     */
    public boolean openItem(MediaItem item, boolean forceCache) {
        if (item == null) {
            if (backStack.size() <= 1)
                return false;
            backStack.pop();
            refreshBrowser(true);
            return true;
        }
        BrowserState current = backStack.lastElement();
        current.selectedPath = item.uri;
        if (item.isFolder()) {
            backStack.push(new BrowserState((MediaFolder) item, item.title, item.source.getName(this), BrowserState.FLAG_OPENED));
            refreshBrowser(true);
        } else {
            MediaViewerActivity.startWithItem(this, current.folder, item.uri, false);
        }
        return true;
    }

    @Override
    public void onLoaded(MediaFolder result, LoadRequest request) {
        loadTask = null;
        if (result == null) {
            handleLoadError(null, request);
            return;
        }
        if (reopening != null)
            backStack.push(reopening);
        reopening = null;
        BrowserState state = backStack.lastElement();
        state.folder = result;
        state.flags &= ~BrowserState.FLAG_OPENED;
        updateBrowser(state);
    }

    @Override
    public void onLoadFailed(MediaItemNotFoundException e, LoadRequest request) {
        loadTask = null;
        handleMediaItemNotFound(e, request);
    }

    /** A level could not be loaded: signs in when the source asks for it, else tells the user */
    public void handleMediaItemNotFound(MediaItemNotFoundException ex, LoadRequest request) {
        BrowserState failed = dropFailedLevel();
        if (handleMediaItemNotFound(ex, new CollectionRetry(ex, request, this))) {
            reopening = failed;
        } else {
            String message = ex.getLocalizedMessage();
            showSnackbar(message != null ? message : getString(R.string.error_generic_error), Snackbar.LENGTH_LONG, 0, null);
        }
    }

    /** A load gave no result */
    public void handleLoadError(MediaFolder result, LoadRequest request) {
        dropFailedLevel();
        showMessage(R.string.error_generic_error, Snackbar.LENGTH_LONG);
    }

    /** @return the level that was opened and failed to load, taken off the back stack, or null */
    private BrowserState dropFailedLevel() {
        return (backStack.lastElement().flags & BrowserState.FLAG_OPENED) != 0 ? backStack.pop() : null;
    }

    /** Shows a message; without a snackbar of the screen's own, as a toast */
    public void showSnackbar(String text, int duration, int actionTextRes, View.OnClickListener clickHandler) {
        Toast.makeText(this, text, duration == Snackbar.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /** @param duration Snackbar.LENGTH_LONG (0) or LENGTH_SHORT (-1) */
    public void showMessage(int textRes, int duration) {
        showSnackbar(getString(textRes), duration, 0, null);
    }

    public void notifyBookmarkAdded(MediaItem item, String target) {
        showSnackbar(getString(R.string.thumb_BookmarkAdded, item.title, target), Snackbar.LENGTH_LONG, 0, null);
    }

    /** Shows the source and address of a bookmark, and its settings when the source has any */
    public void showBookmarkProperties(MediaItem item) {
        StringBuilder text = new StringBuilder(getString(R.string.thumb_BookmarkProperties, item.source.getName(this), ShareSetup.withoutPassword(item.uri)));
        Bundle settings = item.source.getSettings(item.uri);
        if (settings != null)
            for (String key : settings.keySet())
                text.append('\n').append(key).append(": ").append(settings.get(key));
        new DialogBuilder(this).setMessage(text.toString()).addCloseButton(android.R.string.ok).show();
    }

    /** Lets the user rename a bookmark of the folder that is shown; the folder is saved */
    public void renameBookmark(final MediaItem item) {
        final EditText name = new EditText(this);
        name.setText(item.title);
        new DialogBuilder(this).setMessage(getString(R.string.action_rename_bookmark)).setView(name).addCloseButton(android.R.string.cancel)
                .addConfirmButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        item.title = name.getText().toString();
                        backStack.lastElement().folder.dirty = true;
                        refreshBrowser(true);
                    }
                }).show();
    }

    /** Sends the address of a bookmark to an app that the user picks */
    public void shareBookmark(MediaItem item) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, ShareSetup.withoutPassword(item.uri).toString());
        startActivity(Intent.createChooser(send, item.title));
    }

    /**
     * The settings screen (request code 3) returned: the settings apply, the screen is made again.
     * The add-source screen returned a folder: it goes to the home screen.
     */
    @Override
    protected void onActivityResultReceived(int requestCode, int resultCode, Intent data) {
        super.onActivityResultReceived(requestCode, resultCode, data);
        if (requestCode == 3) {
            MediaBrowserApp.loadPreferences(this);
            recreate();
        } else if (requestCode == MediaBrowserApp.REQUEST_ADD_BOOKMARK && resultCode == RESULT_OK && data != null) {
            MediaFolder folder = MediaBrowserApp.mediaItemCache.get(-1, Uri.parse(data.getStringExtra("MediaItem.Uri")));
            if (folder != null) {
                MediaFolder bookmark = folder.copy();
                bookmark.flags |= MediaItem.FLAG_EDITABLE;
                bookmark.timestamp = System.currentTimeMillis();
                MediaBrowserApp.homeScreen.bookmarks.addChild(bookmark);
                notifyBookmarkAdded(bookmark, getString(R.string.thumb_HomeScreen));
                refreshBrowser(true);
            }
        }
    }

    @Override
    public void onStop() {
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        // the bookmarks are saved when they changed
        wq.getInstance().detach();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (isFinishing() && finishOnExit)
            MediaBrowserApp.cleanup();
        super.onDestroy();
    }
}
