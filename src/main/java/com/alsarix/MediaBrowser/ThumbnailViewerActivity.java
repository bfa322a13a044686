/*
 * Abstract activity that shows a folder's media items as thumbnail cells in a RecyclerView grid
 * and handles touch, keys, menus and drag-and-drop on them. onCreate wires the action bar,
 * pull-to-refresh, pinch-to-zoom, touch and drop listeners. onPrepareContent creates the
 * GridAdapter, and updateBrowser then pushes the top BrowserState of the inherited backStack into
 * the adapter, action bar and address bar. The column count is shared between stored preferences,
 * the pinch gesture and the layout manager, and is clamped to 2..8 whenever it is read from
 * preferences or changed by pinching. onPause stops refreshes and loads, onStop releases the
 * adapter and source, and onDestroy clears the listeners and view references set in onCreate.
 */
package com.alsarix.MediaBrowser;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;
import com.alsarix.MediaBrowser.core.activity.BrowserBaseActivity;
import com.alsarix.MediaBrowser.core.activity.HtmlViewerActivity;
import com.alsarix.MediaBrowser.core.activity.MyAppCompatActivity;
import com.alsarix.MediaBrowser.leanback.LeanbackActivity;
import com.alsarix.MediaBrowser.util.GridViewerLayoutManager;
import com.alsarix.MediaBrowser.views.BrowserAddressBar;
import com.alsarix.MediaBrowser.views.ClipboardView;
import com.alsarix.MediaBrowser.views.CustomActionBar;
import com.alsarix.MediaBrowser.views.DragView;
import com.alsarix.MediaBrowser.views.MyRecyclerView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import org.parceler.GridAdapter;
import org.parceler.GridCell;
import org.parceler.LoadRequest;
import org.parceler.MediaItem;
import org.parceler.MediaFolder;
import org.parceler.MediaSource;
import org.parceler.wq;
import org.parceler.AboutDialog;
import org.parceler.BackgroundMusic;
import org.parceler.CellBorder;
import org.parceler.DialogBuilder;
import org.parceler.BackgroundTask;
import org.parceler.yh;
import org.parceler.Badge;
import org.parceler.Utils;

public abstract class ThumbnailViewerActivity extends BrowserBaseActivity {

    /**
     * Passed to the base class constructor; position 0 holds the light style and position 1 the
     * dark style.
     */
    static private int themeIds[] = {R.style.MediaBrowser_FullscreenTheme_Light, R.style.MediaBrowser_FullscreenTheme_Dark};

    /**
     * Last applied span count. It starts at 0, and any clamped value is at least 2, so the first
     * updateColumnCount call always applies a count.
     */
    private int columnCount;
    /**
     * Screen width in dp at the last applied layout. A change forces a relayout even when the
     * column count stays the same.
     */
    private int screenWidthDp;

    /* widget references */
    protected MyRecyclerView recyclerView;
    private AppBarLayout appBarLayout;
    private SwipeRefreshLayout swipeRefresh;
    protected CustomActionBar actionBar;
    private BrowserAddressBar addressBar;
    private ClipboardView clipboardView;
    /**
     * Item whose bookmark context menu was built last. onCreateItemMenu sets it and
     * onContextItemSelected acts on it. It is cleared when a selection is not handled, and in
     * onStop.
     */
    private MediaItem contextItem;

    /* file browser service and thumbnail loader */
    private GridAdapter thumbAdapter;
    private BackgroundTask thumbLoader;
    /**
     * Source currently attached with refreshListener. updateBrowser detaches the previous source
     * before attaching the next, so change callbacks come from the shown folder's source.
     */
    private MediaSource currentSource;
    private BackgroundMusic refreshTask;
    /**
     * True when the activity was started with the $select_folder$ action. In that mode the action
     * bar is hidden, most bookmark menu entries are removed, and openItem finishes at the root
     * instead of asking for a second back press.
     */
    private boolean selectFolderMode;
    /**
     * Last snackbar shown; openItem and onStop dismiss it.
     */
    private Snackbar snackbar;
    /**
     * Stays null on TV devices, where no drag handling or touch listener is installed.
     */
    private DragView dragView;
    /**
     * Null on TV devices and after onDestroy. While it is present, dispatchTouchEvent feeds it
     * every touch event.
     */
    private ScaleGestureDetector scaleDetector;

    /**
     * Kept so that onDestroy removes the same decoration instance that onCreate added.
     */
    private CellBorder itemDecoration;

    public ThumbnailViewerActivity() {
        super(false, themeIds);
    }

    /**
     * From API 24 on, multi-window mode counts as landscape, so a split-screen window in portrait
     * orientation still uses the horizontal column preference.
     */
    private boolean isLandscape(Configuration config) {
        boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if(Build.VERSION.SDK_INT >= 24) {
            landscape |= isInMultiWindowMode();
        }
        return landscape;
    }

    /**
     * Reads the column preference for the current orientation, which is stored as a string with
     * default "4", and clamps it to 2..8. It relayouts only when the count or the screen width in
     * dp changed. Example: a stored "12" becomes 8 and "1" becomes 2. A value that
     * Integer.parseInt rejects is logged and replaced by 4.
     */
    private void updateColumnCount(Configuration config) {
        int newColumnCount;
        try {
            String pref = isLandscape(config) ? "folders_per_row_h" : "folders_per_row_v";
            String colCount = PreferenceManager.getDefaultSharedPreferences(this).getString(pref, "4");
            newColumnCount = Integer.parseInt(colCount);
            newColumnCount = Math.max(2, newColumnCount);
            newColumnCount = Math.min(8, newColumnCount);
        }
        catch (Exception e) {
            MediaBrowserApp.logException(e);
            newColumnCount = 4;
        }

        // The fields are updated even when setColumnCount skips the relayout because the view has
        // no width yet. onPrepareContent separately applies columnCount to the layout manager.
        if(newColumnCount != columnCount || config.screenWidthDp != screenWidthDp) {
            screenWidthDp = config.screenWidthDp;
            columnCount = newColumnCount;
            setColumnCount(newColumnCount);
        }
    }

    /**
     * Applies the span count only when the adapter, view and layout manager exist and the view has
     * been measured with a positive width. Otherwise the call does nothing.
     */
    private void setColumnCount(int count) {
        if(thumbAdapter != null && recyclerView != null && layoutManager != null && recyclerView.getWidth() > 0) {
            layoutManager.setSpanCount(count);
            thumbAdapter.relayout();
            if (!MediaBrowserApp.isFullVersion)
                MediaBrowserApp.upgradeReminder.a(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load layout and init adapter helpers and billing
        setContentView(R.layout.activity_thumb_viewer);
        GridAdapter.updateThumbSize();
        yh.b();

        // apply customized theme attributes to style single classes
        MyAppCompatActivity.checkThemeAttribute(this, R.attr.system_navigationbar_bkgr);
        MyAppCompatActivity.checkThemeAttribute(this, R.attr.actionbar_border);
        MyAppCompatActivity.checkThemeAttribute(this, R.attr.actionbar_title);
        MyAppCompatActivity.checkThemeAttribute(this, R.attr.actionbar_subtitle);
        MyAppCompatActivity.checkThemeAttribute(this, R.attr.actionbar_btn_color);

        // These colours are static, so every CellBorder, GridCell, Badge and CustomActionBar
        // shares them. They are reloaded from the current theme each time an instance is created.
        CellBorder.color = MyAppCompatActivity.getThemeColor(this, R.attr.browser_grid_item_border);
        GridCell.textBackgroundColor = MyAppCompatActivity.getThemeColor(this, R.attr.browser_grid_item_text_bkgr);
        GridCell.titleColor = MyAppCompatActivity.getThemeColor(this, R.attr.browser_grid_item_title);
        GridCell.subtitleColor = MyAppCompatActivity.getThemeColor(this, R.attr.browser_grid_item_subtitle);

        Badge.color = MyAppCompatActivity.getThemeColor(this, R.attr.browser_badge_color);
        Badge.alertColor = MyAppCompatActivity.getThemeColor(this, R.attr.browser_alert_badge_color);

        CustomActionBar.buttonColor = MyAppCompatActivity.getThemeColor(this, R.attr.actionbar_btn_color);

        // change system navigation bar color
        if(!MediaBrowserApp.isTvDevice() && Build.VERSION.SDK_INT >= 21) {
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setNavigationBarColor to take
            // effect. The call needs API 21, and the bar is left alone on TV devices.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setNavigationBarColor(MyAppCompatActivity.getThemeColor(this, R.attr.system_navigationbar_bkgr));
        }

        // reference gui elements:address bar, action bar and clipboard view
        addressBar = (BrowserAddressBar) findViewById(R.id.idBrowserAddressBar);

        if (!MediaBrowserApp.isTvDevice()) {
            addressBar.setEventListener(this.addressBarListener);
        }

        actionBar = (CustomActionBar) findViewById(R.id.idActionbar);
        clipboardView = (ClipboardView) findViewById(R.id.nav_drawer);

        // connect gui elements
        actionBar.setSortHandler(new CustomActionBar.SortHandler() {
            @Override
            public void onSortStyleSelected(int position) {
                // The top of the back stack is read when a style is picked, so the sort applies to
                // the folder shown at that moment.
                BrowserState browser = backStack.lastElement();

                String[] sortStyles = getResources().getStringArray(R.array.sort_styles);
                if(position >= 0 && position < sortStyles.length) {
                    Toast.makeText(ThumbnailViewerActivity.this, sortStyles[position], Toast.LENGTH_SHORT).show();
                }

                // save new sort style
                MediaSource source = browser.folder.source;
                // The index is stored under the source's own sortKey, so each source keeps its own
                // style. commit writes synchronously. The browser is refreshed even when the style
                // did not change.
                if(source.sortStyle != position) {
                    source.sortStyle = position;
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MediaBrowserApp.getAppContext());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt(source.sortKey, position);
                    editor.commit();
                }
                refreshBrowser(true);
            }
        });

        // setup pull-to-refresh
        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshBrowser(false);
            }
        });

        // set up the recycler view
        recyclerView = (MyRecyclerView)findViewById(R.id.idRecyclerViewer);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setDropEventListener(dropListener);
        itemDecoration = new CellBorder();
        recyclerView.addItemDecoration(itemDecoration);

        // init drag view and touch event handler
        if (!MediaBrowserApp.isTvDevice()) {
            dragView = (DragView)findViewById(R.id.dragView);

            // A true result consumes the event before the RecyclerView sees it, so the drag view
            // decides whether the grid scrolls or clicks.
            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // let the drag view decide whether to consume touch events
                    return dragView.consumeTouch();
                }
            });
        }

        // set background color of the app bar to the root view's background color
        appBarLayout = (AppBarLayout)findViewById(R.id.idAppBarLayout);
        View baseLayout = appBarLayout.getRootView();
        // The app bar copies the root view's background colour only when that background is
        // non-null.
        ColorDrawable bkgrColor = (ColorDrawable)baseLayout.getBackground();
        if (bkgrColor != null) {
            appBarLayout.setBackgroundColor(bkgrColor.getColor());
        }

        // Android opens the daydream's settings, the alias DayDreamSettings, with no action
        if (new android.content.ComponentName(this, "com.alsarix.MediaBrowser.DayDreamSettings").equals(getIntent().getComponent()))
            getIntent().setAction("$select_folder$");

        // Outside the daydream settings alias, the mode comes solely from the launching intent's
        // action string.
        boolean isPickFolderIntent = "$select_folder$".equals(getIntent().getAction());
        selectFolderMode = isPickFolderIntent;

        if(selectFolderMode) {
            actionBar.setVisibility(View.GONE);

            showMessage(R.string.daydream_help, 0);

            wq root = wq.getInstance();
            root.getDaydreamFolder();

        }
        else {
            // create handler for option menu
            actionBar.setMenuBtnHandler(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(ThumbnailViewerActivity.this, v);

                    // set handler function
                    popup.setOnMenuItemClickListener(actionMenuListener);

                    // Inflate the menu from xml
                    popup.inflate(R.menu.actionbar_menu);

                    // remove debug menu
                    Menu menu = popup.getMenu();
                    menu.removeItem(R.id.action_purchase_dbg);

                    if (!MediaBrowserApp.isTvDevice()) {
                        menu.removeItem(R.id.action_start_leanback);
                    }

                    // remove refresh item if pull-to-refresh is disabled or not on a TV device
                    if (!swipeRefresh.isEnabled() || !MediaBrowserApp.isTvDevice()) {
                        menu.removeItem(R.id.action_refresh);
                    }

                    // show menu
                    popup.show();
                }
            });

            // connect "add bookmark to..." button
            actionBar.setAddBtnHandler(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MediaBrowserApp.addBookmark(ThumbnailViewerActivity.this);
                }
            });
        }

        // setup pinch gesture recognizer
        if (!MediaBrowserApp.isTvDevice()) {
            // Spreading the fingers gives a factor above 1, which divides the column count and so
            // enlarges the cells. Example: 4 columns with factor 1.5 give (int)2.67 = 2, and
            // factor 0.6 gives (int)6.67 = 6. Results are clamped to 2..8.
            scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
                public boolean onScale(ScaleGestureDetector detector) {
                    boolean changed = false;
                    float factor = detector.getScaleFactor();
                    if (factor > 0) {
                        int newColumnCount = Math.max(2, (int) ((float) columnCount / factor));
                        newColumnCount = Math.min(8, newColumnCount);
                        if (newColumnCount != columnCount) {
                            columnCount = newColumnCount;
                            setColumnCount(newColumnCount);
                            changed = true;
                        }
                    }
                    // While false is returned, the detector keeps measuring from the last accepted
                    // event, so a slow pinch still adds up to a change.
                    return changed;
                }

                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    // Item animations stay off for the whole pinch, so span changes are not
                    // animated. onScaleEnd restores them.
                    recyclerView.setItemAnimator(null);
                    return true;
                }

                public void onScaleEnd(ScaleGestureDetector detector) {
                    // update preference
                    boolean isLandscape = isLandscape(getResources().getConfiguration());
                    recyclerView.setItemAnimator(new DefaultItemAnimator());

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    SharedPreferences.Editor editor = sharedPref.edit();

                    // Only the final count is saved, and only under the key for the current
                    // orientation. It is stored as a string because updateColumnCount reads it
                    // with getString. apply writes asynchronously.
                    editor.putString(isLandscape ? "folders_per_row_h" : "folders_per_row_v", String.valueOf(columnCount));
                    editor.apply();
                }
            });
        }
    }

    @Override
    public final void onPrepareContent() {
        super.onPrepareContent();

        clipboardView.attach(this.dropListener, this.dragView);

        final View emptyHintView = findViewById(R.id.idEmptyGridView);
        layoutManager.setSpanCount(columnCount);
        // The layout manager is told whether the grid is in touch mode at the moment the adapter
        // is created.
        layoutManager.touchMode = recyclerView.isInTouchMode();

        // create the grid adapter
        ViewGroup rootView = (ViewGroup)findViewById(android.R.id.content).getRootView();
        thumbAdapter = new GridAdapter(recyclerView, emptyHintView, adapterListener, this, rootView);
        recyclerView.setAdapter(thumbAdapter);
    }

    @Override
    public void onBrowserStart() {
        super.onBrowserStart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The count is rechecked against the new configuration, which can switch to the other
        // orientation's preference or force a relayout for a new width.
        super.onConfigurationChanged(newConfig);

        // recalculate column count and update list
        updateColumnCount(newConfig);
    }

    @Override
    public void onBackPressed() {
        // close clipboard on back press
        if (clipboardView.isOpen()) {
            clipboardView.setOpen(false);
            return;
        }

        openItem(null, false);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu and play/pause branches run only for keys that the base class did not handle.
        boolean handled = super.onKeyUp(keyCode, event);
        if(!handled) {
            // show options on "menu" key
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                actionBar.showPopupMenu();
                return true;
            }

            // When media keys are enabled, play/pause opens the media viewer on the focused cell.
            if ((keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && MediaBrowserApp.mediaKeysEnabled)) {
                View focusedItem = recyclerView.getFocusedChild();
                int focusedIndex = recyclerView.getChildAdapterPosition(focusedItem);
                // getChildAdapterPosition gives -1 when no item is focused; the key is consumed either
                // way.
                if (focusedIndex != -1) {
                    MediaViewerActivity.start(this, thumbAdapter.getItem(focusedIndex));
                }
                return true;
            }
        }
        return handled;
    }

    @Override
    public final void refreshOverlay() {
        super.refreshOverlay();

        // Re-checks the column count against the current configuration, which picks up changed
        // preferences or a new width.
        Configuration config = getResources().getConfiguration();
        updateColumnCount(config);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event reaches the scale detector first, even during a drag. While a drag is
        // running, the drag view receives the event instead of the normal view hierarchy.
        if(scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }

        if (dragView != null && dragView.isDragging()) {
            return dragView.dispatchTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Acts on contextItem for entries of the bookmark menu built in onCreateItemMenu. When
        // contextItem is null or the id is not listed, contextItem is cleared and the base class
        // handles the entry.
        final BrowserState currentBrowser = backStack.lastElement();

        if(contextItem != null) {
            switch (item.getItemId()) {
                case R.id.action_bookmark_props:
                    super.showBookmarkProperties(contextItem);
                    return true;
                case R.id.action_delete_bookmark:

                    // contextItem is read when the dialog is confirmed, not when it is shown.
                    // Handled selections leave it set, so the confirm handler still finds the item
                    // unless onStop ran in between.
                    new DialogBuilder(this).setMessage(getString(R.string.thumb_DeleteBookmark))
                    .addCloseButton(android.R.string.no)
                            .addConfirmButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // move focus to a neighbour item to avoid losing focus
                                    GridViewerLayoutManager manager = layoutManager;
                                    RecyclerView list = recyclerView;
                                    View newFocus = null;
                                    if (list != null) {
                                        View focusedChild = list.getFocusedChild();
                                        RecyclerView.Adapter adapter = list.getAdapter();
                                        if (adapter != null && focusedChild != null) {
                                            // Focus moves before the removal. The cell to the
                                            // right is preferred, and the left neighbour is used
                                            // when that position is at or past the item count.
                                            // Example: with 5 items, a right-hand result of 5 is
                                            // out of range, so the left-hand neighbour is taken.
                                            int position = manager.getPosition(focusedChild);
                                            int next = manager.getNextFocusPosition(position, View.FOCUS_RIGHT);
                                            if (next >= adapter.getItemCount()) next = manager.getNextFocusPosition(position, View.FOCUS_LEFT);
                                            newFocus = manager.findViewByPosition(next);
                                        }
                                    }
                                    if(newFocus != null) newFocus.requestFocus();

                                    // delete bookmark
                                    thumbAdapter.remove(contextItem);
                                    showMessage(R.string.thumb_BookmarkDeleted,-1);
                                }
                            }).show();

                    return true;
                case R.id.action_rename_bookmark:
                    super.renameBookmark(contextItem);
                    return true;
                case R.id.action_share_bookmark:
                    super.shareBookmark(contextItem);
                    return true;
                case R.id.action_copyClipboard:
                    clipboardView.addItem(contextItem);
                    clipboardView.setOpen(true);
                    return true;
                case R.id.action_copyHomeScreen:
                    // A copy is stored, stamped with the current time and flagged editable, so the
                    // home screen entry can be renamed or deleted apart from the original.
                    MediaItem newItem = contextItem.copy();
                    newItem.timestamp = System.currentTimeMillis();
                    newItem.flags |= MediaItem.FLAG_EDITABLE;
                    MediaBrowserApp.homeScreen.bookmarks.addChild(newItem);
                    notifyBookmarkAdded(newItem, getString(R.string.thumb_HomeScreen));
                    return true;
                case R.id.action_start_random_slideshow:
                    // updateBrowser passes selectedPath to the adapter, so this item can be
                    // selected again when the browser is shown.
                    currentBrowser.selectedPath = contextItem.uri;
                    RandomMediaViewerActivity.launch(this, contextItem);
                    return true;
                case R.id.action_add_to_daydream:
                    wq root = wq.getInstance();
                    MediaItem bmItem = contextItem;
                    MediaFolder folder = root.getDaydreamFolder();
                    folder.addChild(bmItem.copy());
                    folder.dirty = true;
                    showMessage(R.string.daydream_folder_added,-1);
                    return true;
                case R.id.action_make_available_offline:
                    // The load is kept in loadTask, and OfflineLoadListener receives its result.
                    this.loadTask = contextItem.source.load(this, contextItem.uri,
                        LoadRequest.DEFAULT, new BrowserBaseActivity.OfflineLoadListener(this));
                    return true;
            }
        }

        // forget item if event was not processed
        this.contextItem = null;

        return super.onContextItemSelected(item);
    }

    @Override
    public void onStop() {
        // The adapter is removed from the RecyclerView before it is released, so the view no
        // longer binds cells from it. The attached source is detached, so refreshListener stops
        // getting changes.
        if (thumbLoader != null) {
            thumbLoader.cancel();
            thumbLoader = null;
        }

        if(snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        if(thumbAdapter != null) {
            recyclerView.setAdapter(null);
            thumbAdapter.release();
            thumbAdapter = null;
        }
        if(currentSource != null) {
            currentSource.detach();
            currentSource = null;
        }
        clipboardView.detach();
        contextItem = null;
        super.onStop();
    }

    @Override
    public void onPause() {
        // Unlike onStop, this keeps the adapter. It only stops a running refresh and halts
        // thumbnail loads.
        if(refreshTask != null) {
            refreshTask.stop();
            refreshTask = null;
        }

        if(thumbAdapter != null) {
            thumbAdapter.stopLoads();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Clears the listeners and the decoration that onCreate set on the action bar, address bar
        // and RecyclerView. It then sets the view, decoration and layout manager fields to null.
        actionBar.setSortHandler(null);

        clipboardView.release();

        scaleDetector = null;

        addressBar.setEventListener(null);
        addressBar = null;

        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(null);
        recyclerView.setDropEventListener(null);
        recyclerView.setOnTouchListener(null);
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView = null;
        itemDecoration = null;

        layoutManager = null;

        super.onDestroy();
    }

    @Override
    public final void handleMediaItemNotFound(MediaItemNotFoundException ex, LoadRequest request) {
        this.swipeRefresh.setRefreshing(false);
        super.handleMediaItemNotFound(ex, request);
    }

    @Override
    public final void handleLoadError(MediaFolder result, LoadRequest request) {
        this.swipeRefresh.setRefreshing(false);
        super.handleLoadError(result, request);
    }

    @Override
    public final void updateBrowser(BrowserState browser) {
        // Calls are ignored until the adapter exists and the state has a folder with a source.
        // That covers states pushed before onPrepareContent or after onStop.
        if (thumbAdapter == null || browser == null || browser.folder == null || browser.folder.source == null)
            return;

        // change data source updater
        if(currentSource != null) currentSource.detach();
        currentSource = browser.folder.source;
        currentSource.attach(browser.folder.uri, refreshListener);

        // enable/disable pull-to-refresh button accordingly
        swipeRefresh.setEnabled(!(browser.folder.source instanceof wq));
        swipeRefresh.setRefreshing(false);

        // expand the app bar
        appBarLayout.setExpanded(true, true);

        // add folder to view
        thumbAdapter.show(browser.folder, browser.selectedPath,true);

        if (actionBar != null) {
            // update action bar: change title, subtitle and icon
            actionBar.setTitles(browser.title, browser.subtitle);
            Drawable icon = browser.folder.source.getIcon();
            // A source without an icon falls back to the launcher icon.
            if (icon == null) {
                icon = MediaBrowserApp.getAppDrawable(R.drawable.ic_launcher);
            }
            actionBar.setIcon(icon);
            int[] sorts = browser.folder.source.sortStyles;
            actionBar.setSortItems(browser.folder.source.getSortStyleNames(), sorts);

            // show or hide refresh button
            boolean isContentProvider = browser.folder.source instanceof wq;
            actionBar.setRefreshBtnVisibility(isContentProvider ? View.VISIBLE : View.GONE);
        }
        else {
            // set window title without custom action bar
            setTitle(browser.folder.title);
        }

        // update location bar
        addressBar.setPath(BrowserBaseActivity.backStack, null);
    }

    @Override
    public final void showSnackbar(String text, int duration, int iconResId, View.OnClickListener clickHandler) {
        // Nothing is shown if the layout lacks base_layout. The snackbar is drawn white with black
        // text whatever the theme. iconResId is passed to setAction as the action's text resource,
        // and the action appears only when a click handler is given.
        ViewGroup baseView = (ViewGroup)findViewById(R.id.base_layout);
        if(baseView != null) {
            snackbar = Snackbar.make(baseView, text, duration);
            View snackView = snackbar.getView();

            snackView.setBackgroundColor(Color.WHITE);
            TextView tv = (TextView) snackView.findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.BLACK);
            if (clickHandler != null) {
                snackbar.setAction(iconResId, clickHandler);
            }
            snackbar.show();
        }
    }

    @Override
    public final boolean openItem(MediaItem item, boolean forceCache) {
        // close snackbar
        if(snackbar != null) {
            snackbar.dismiss();
        }

        boolean handled = super.openItem(item, forceCache);
        // When the base class leaves the item unhandled at the root, with a back stack of one, the
        // activity exits and true is returned. At history depth 1 or less outside folder-picking
        // mode, the first press shows a toast and arms backPressPending for 2000 ms, and a second
        // press in that window finishes. Example: presses at 0 ms and 1500 ms finish, but a press
        // at 2500 ms shows the toast again. In any other case the activity finishes at once with
        // finishOnExit cleared.
        if(!handled && backStack.size() == 1) {
            // exit on second back press
            if (historyDepth <= 1 && !selectFolderMode) {
                if (backPressPending) {
                    finish(); // finish this task (activity)
                } else {
                    backPressPending = true;
                    Toast.makeText(ThumbnailViewerActivity.this, R.string.thumb_PressBackAgain, Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backPressPending = false;
                        }
                    }, 2000);
                }
            }
            else {
                finishOnExit = false;
                finish();
            }
            return true;
        }
        return handled;
    }

    /***********************************************************************************************
     * Event handlers
     **********************************************************************************************/
    MediaSource.ChangeListener refreshListener = new MediaSource.ChangeListener() {
        @Override
        public void onChanged() {
            // The refresh touches views, so it is posted with runOnUiThread. If the callback
            // already runs on the UI thread, it executes immediately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() { refreshBrowser(false); }
            });
        }
    };

    private BrowserAddressBar.EventListener addressBarListener = new BrowserAddressBar.EventListener() {
        @Override
        public void onLevelSelected(int index) {
            navigateToLevel(index);
        }
    };

    private PopupMenu.OnMenuItemClickListener actionMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_refresh:
                    refreshBrowser(false);
                    return true;
                case R.id.action_settings:
                    Intent i = new Intent(null, null, getBaseContext(), PreferencesActivity.class);
                    startActivityForResult(i, 3);
                    return true;
                case R.id.action_toggle_clipboard:
                    clipboardView.setOpen(!clipboardView.isOpen());
                    return true;
                case R.id.action_about:
                    AboutDialog.show(ThumbnailViewerActivity.this);
                    return true;
                case R.id.action_help:
                    HtmlViewerActivity.startWithMode(ThumbnailViewerActivity.this, 1);
                    return true;
                case R.id.action_purchase_dbg:
                    return true;
                case R.id.action_purchase:
                    yh.a(ThumbnailViewerActivity.this, null);
                    return true;
                case R.id.action_start_leanback:
                    Toast.makeText(ThumbnailViewerActivity.this, R.string.leanback_hint_1, Toast.LENGTH_LONG).show();
                    Intent li = new Intent(getBaseContext(), LeanbackActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing LeanbackActivity in the task and
                    // finishes the activities above it.
                    li.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(li);
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * Grid callbacks: a tap opens the item, a long press builds the bookmark context menu, and a
     * drag opens the clipboard and starts the drag view.
     */
    private GridAdapter.Listener adapterListener = new GridAdapter.Listener() {
        @Override
        public boolean onItemClick(MediaItem item, View view) {
            openItem(item, false);
            return true;
        }

        @Override
        public boolean onCreateItemMenu(ContextMenu menu, MediaItem item) {
            // rootFolder is used only to hide "copy to home screen" at the top level.
            boolean rootFolder = backStack.size() == 1; // detect root
            BrowserState browser = backStack.lastElement(); // current folder

            // The bookmark menu is inflated, and contextItem set, only when item.hasBookmarkMenu() is true;
            // otherwise the menu stays empty.
            if (item.hasBookmarkMenu()) {
                // create bookmark context menu
                getMenuInflater().inflate(R.menu.thumbviewer_menu, menu);

                // Rename, delete and properties are offered only for items flagged editable, such
                // as the copies made by the home screen action and by drops.
                if (!item.hasFlag(MediaItem.FLAG_EDITABLE)) {
                    menu.findItem(R.id.action_rename_bookmark).setVisible(false);
                    menu.findItem(R.id.action_delete_bookmark).setVisible(false);
                    menu.findItem(R.id.action_bookmark_props).setVisible(false);
                }

                if (item.source.getSettings(item.uri) == null || selectFolderMode) {
                    // hide bookmark properties
                    menu.findItem(R.id.action_bookmark_props).setVisible(false);
                }

                if (item.hasFlag(MediaItem.FLAG_NO_COPY) || selectFolderMode) {
                    menu.findItem(R.id.action_copyClipboard).setVisible(false);
                }
                if (item.hasFlag(MediaItem.FLAG_NO_COPY) || selectFolderMode || rootFolder) {
                    menu.findItem(R.id.action_copyHomeScreen).setVisible(false);
                }
                if (item.hasFlag(MediaItem.FLAG_NOT_SHAREABLE) || selectFolderMode) {
                    menu.findItem(R.id.action_share_bookmark).setVisible(false);
                }
                // "Add to daydream" is offered only in folder-picking mode, and only when neither
                // the item nor the current folder matches wq.ROOT.
                if (!selectFolderMode || Utils.equal(item.uri, wq.ROOT) || Utils.equal(browser.folder.uri, wq.ROOT)) {
                    // hide add to daydream for the root or itself
                    menu.findItem(R.id.action_add_to_daydream).setVisible(false);
                }
                if (selectFolderMode) {
                    menu.findItem(R.id.action_start_random_slideshow).setVisible(false);
                }

                menu.findItem(R.id.action_make_available_offline).setVisible(false);

                contextItem = item;
            }
            // Returns true even when the item has no bookmark menu and nothing was inflated.
            return true;
        }

        @Override
        public void onItemDrag(final MediaItem item, final GridAdapter.CellHolder holder, final int startX, final int startY) {
            // open clipboard
            clipboardView.setOpen(true);
            // On TV dragView is null, so a drag there only opens the clipboard.
            if(dragView != null) {
                dragView.startDrag(ThumbnailViewerActivity.this, recyclerView, item, holder.getDragView(), startX, startY, false, null);
            }
        }
    };


    /**
     * Built with a span count of 1 when the field is initialised; onPrepareContent and
     * setColumnCount set the real count. Its onExpandAppBar callback expands or collapses the app
     * bar with animation.
     */
    private GridViewerLayoutManager layoutManager = new GridViewerLayoutManager(this, 1) {
        @Override
        public void onExpandAppBar(boolean expand) {
            appBarLayout.setExpanded(expand, true);
        }
    };

    private MyRecyclerView.DropEventListener dropListener = new MyRecyclerView.DropEventListener() {
        @Override
        public int getDropEffect(View srcView, MediaItem item) {
            // Drops from the grid itself are refused. An item coming from another view is accepted
            // as a copy only while the shown folder's source is a wq instance.
            BrowserState currentBrowser = backStack.lastElement();
            if (srcView == recyclerView) {
                return DragView.DROP_NONE;
            }
            if (item == null || !(currentBrowser.folder.source instanceof wq)) {
                return DragView.DROP_NONE;
            }
            else {
                return DragView.DROP_COPY;
            }
        }

        @Override
        public boolean canDrop(MediaItem item) {
            if (item == null) {

                // no item to drop
                return false;
            } else {
                BrowserState currentBrowser = backStack.lastElement();

                MediaItem newItem = item.copy();
                newItem.timestamp = System.currentTimeMillis();
                newItem.flags |= MediaItem.FLAG_EDITABLE;
                thumbAdapter.add(newItem);

                notifyBookmarkAdded(newItem, currentBrowser.folder.title);
            }

            return true;
        }
    };

}
