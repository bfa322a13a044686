package com.alsarix.MediaBrowser.core.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.alsarix.MediaBrowser.MediaBrowserApp;

import org.parceler.DisplayInfo;

/**
 * Activity base with the app's theme, an optional fullscreen layout and the lifecycle hooks
 * that the screens override.
 */
public abstract class FullscreenActivity extends MyAppCompatActivity {
    private final boolean useFullscreenLayout;
    private final int[] themeIds;
    private boolean ready;
    /** Set by startAuthentication: the content is prepared again on a restart, and loaded if true */
    private Boolean contentRequested;

    /**
     * @param useFullscreenLayout hide the status and navigation bars
     * @param themeIds the light (0) and the dark (1) theme, or null for the default theme
     */
    public FullscreenActivity(boolean useFullscreenLayout, int[] themeIds) {
        this.useFullscreenLayout = useFullscreenLayout;
        this.themeIds = themeIds;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MediaBrowserApp.initialize(this);
        if (themeIds != null) {
            setTheme(themeIds[MediaBrowserApp.isLightTheme() ? 0 : 1]);
        }
        super.onCreate(savedInstanceState);
        if (useFullscreenLayout) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        onActivityStarted();
    }

    /** The content, released in onStop, is prepared (and loaded) again */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (contentRequested != null) {
            onPrepareContent();
            if (contentRequested)
                onLoadContent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onActivityResumed();
        if (!ready) {
            ready = true;
            onActivityReady();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onActivityResultReceived(requestCode, resultCode, data);
    }

    /** An activity started by this one returned its result */
    protected void onActivityResultReceived(int requestCode, int resultCode, Intent data) {
    }

    /** Called from onStart */
    protected void onActivityStarted() {
    }

    /** Called from onResume */
    protected void onActivityResumed() {
    }

    /** Called once, after the first onResume, when the screen is shown */
    public void onActivityReady() {
    }

    /** Sets up the views that show the content, before it is loaded */
    public void onPrepareContent() {
    }

    /** Starts loading the content */
    public void onLoadContent() {
    }

    /**
     * Asks for the media permissions (request code 1) where they are missing, then prepares
     * and loads the content.
     *
     * @param loadContent whether to load the content after preparing it
     */
    public void startAuthentication(boolean loadContent) {
        if (Build.VERSION.SDK_INT >= 23) {
            for (String permission : mediaPermissions()) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(mediaPermissions(), 1);
                    break;
                }
            }
        }
        contentRequested = loadContent;
        onPrepareContent();
        if (loadContent) {
            onLoadContent();
        }
    }

    /** @return the permissions that reading the device's media takes */
    public static String[] mediaPermissions() {
        return Build.VERSION.SDK_INT >= 33 ? new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /** Lets the screen follow the device's orientation sensor */
    public void setAutoOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
    }

    /** @return the display mode that the viewer renders for, or null before Android 6 */
    public DisplayInfo.DisplayMode getDisplayMode() {
        if (Build.VERSION.SDK_INT < 23)
            return null;
        Display.Mode mode = getWindowManager().getDefaultDisplay().getMode();
        return new DisplayInfo.DisplayMode(new Point(mode.getPhysicalWidth(), mode.getPhysicalHeight()), mode.getRefreshRate());
    }

    /** @return the activity that hosts a slideshow */
    public Activity getSlideshowHost() {
        return this;
    }
}
