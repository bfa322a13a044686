package com.alsarix.MediaBrowser;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * The application: app-wide settings and services, all static.
 */
public class MediaBrowserApp extends Application {
    private static final String TAG = "MediaBrowser";

    private static Context appContext;
    private static boolean lightTheme;

    /** Amazon store builds link to the Amazon app store instead of Google Play */
    public static boolean isAmazonBuild = false;

    @Override
    public void onCreate() {
        super.onCreate();
        initialize(this);
    }

    /**
     * Makes sure that the app-wide state is set up
     */
    public static void initialize(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
            loadPreferences(appContext);
        }
    }

    /**
     * Reads the app-wide settings
     */
    public static void loadPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        lightTheme = prefs.getBoolean("light_theme", false);
        mediaKeysEnabled = prefs.getBoolean("media_keys", true);
        recommendationsEnabled = prefs.getBoolean("recommendations", true);
        useForegroundService = prefs.getBoolean("foreground_service", false);
        fastAnimations = prefs.getBoolean("fast_animations", false);
        scaleMode = prefs.getString("scale_mode", "NORMAL");
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static boolean isLightTheme() {
        return lightTheme;
    }

    public static boolean isTvDevice() {
        UiModeManager uiModeManager = (UiModeManager) appContext.getSystemService(Context.UI_MODE_SERVICE);
        return (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void logException(Throwable e) {
        logException(e, true);
    }

    public static void logException(Throwable e, boolean report) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    /** The play, rewind and fast forward keys control the browser and the slideshow */
    public static boolean mediaKeysEnabled = true;
    /** TV home-screen recommendations */
    public static boolean recommendationsEnabled = true;
    /** The media server for external players runs as a foreground service */
    public static boolean useForegroundService;
    /** Render size of the viewer: "LOW", "NORMAL", "HIGH" or "DISPLAY" (the display mode's size) */
    public static String scaleMode = "NORMAL";
    private static boolean fastAnimations;

    /** The viewer's animations run at half their duration */
    public static boolean useFastAnimations() {
        return fastAnimations;
    }
}
