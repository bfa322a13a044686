package com.alsarix.MediaBrowser;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.alsarix.MediaBrowser.httpd.WebServerService;
import com.alsarix.MediaBrowser.recommendations.RecommendationsService;
import com.alsarix.MediaBrowser.util.BitmapLoaderAsyncTask;
import com.alsarix.MediaBrowser.util.DiskCache;
import com.alsarix.MediaBrowser.util.ImageCache;

import org.parceler.BufferPool;
import org.parceler.MediaItem;
import org.parceler.MediaFolder;
import org.parceler.RecommendedProgram;
import org.parceler.wq;
import org.parceler.BackgroundTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The application: app-wide settings and services, all static.
 */
public class MediaBrowserApp extends Application {
    private static final String TAG = "MediaBrowser";

    private static Context appContext;
    private static boolean lightTheme;

    /** Amazon store builds link to the Amazon app store instead of Google Play */
    public static boolean isAmazonBuild = false;
    /** Set by the billing when the full version was bought */
    public static boolean isFullVersion = false;

    public static final String USER_AGENT = "MediaBrowser/5.0.0 (Android " + Build.VERSION.RELEASE + ")";
    public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("UTC");
    public static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");
    /** HEIF images are not listed */
    public static boolean heifDisabled = false;
    /** Folders of slow sources get no thumbnail from their children */
    public static boolean restrictedMode = false;
    /** The resolution that videos are prepared for */
    public static String displayResolution = "HD";

    /**
     * The HTTP client. When the system property mediabrowser.api.base is set (for example
     * http://127.0.0.1:8080), https://HOST/PATH goes to BASE/HOST/PATH instead.
     */
    public static final OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String base = System.getProperty("mediabrowser.api.base");
            HttpUrl url = request.url();
            if (base != null && url.isHttps()) {
                String query = url.encodedQuery();
                request = request.newBuilder().url(base + "/" + url.host() + url.encodedPath() + (query == null ? "" : "?" + query)).build();
            }
            return chain.proceed(request);
        }
    }).build();

    private static final ExecutorService taskExecutor = Executors.newCachedThreadPool();
    private static final Random random = new Random();

    public static ImageCache imageCache;
    public static DiskCache diskCache;
    public static final BufferPool bufferPool = new BufferPool();
    /** Collections handed from one screen to the next */
    public static final MediaItemCache mediaItemCache = new MediaItemCache();
    /** The home screen's bookmarks */
    public static wq homeScreen;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = null;
        homeScreen = null;
        initialize(this);
    }

    /**
     * Makes sure that the app-wide state is set up
     */
    public static void initialize(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
            loadPreferences(appContext);
            imageCache = new ImageCache((int) Math.min(Runtime.getRuntime().maxMemory() / 4, Integer.MAX_VALUE));
            diskCache = new DiskCache(new File(appContext.getCacheDir(), "media"));
            wq.getInstance();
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
        RecommendationsService.scheduleUpdates(context, recommendationsEnabled && isTvDevice());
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

    /** @return a random number from min to max, both included */
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /** Runs a task in the background; the predecessor is handed to it as its first parameter */
    public static void startTask(BackgroundTask task, BitmapLoaderAsyncTask predecessor) {
        task.start(taskExecutor, predecessor);
    }

    /** Frees memory: shrinks the image cache to the percentage of its size */
    public static void recoverMemory(int percent) {
        imageCache.trimToPercent(percent);
    }

    /** The collection handed on last, one per slot */
    public static final class MediaItemCache {
        private final Map<Integer, MediaFolder> items = new HashMap<>();

        /** Keeps a collection in the slot */
        public synchronized void put(int slot, MediaFolder collection) {
            items.put(slot, collection);
        }

        /** @return the collection of the slot when it has this Uri, or null */
        public synchronized MediaFolder get(int slot, Uri uri) {
            MediaFolder collection = items.get(slot);
            return collection != null && collection.uri.equals(uri) ? collection : null;
        }
    }

    // browser
    /** Request code of the add-source screen */
    public static final int REQUEST_ADD_BOOKMARK = 2;
    /** Reminds the user of a version that is not the full one */
    public static final UpgradeReminder upgradeReminder = new UpgradeReminder();

    /** Starts the add-source screen; the folder that it returns goes to the home screen */
    public static void addBookmark(Activity activity) {
        activity.startActivityForResult(new Intent(activity, AddMediaSourceActivity.class), REQUEST_ADD_BOOKMARK);
    }

    public static Drawable getAppDrawable(int id) {
        return appContext.getDrawable(id);
    }

    /** Frees the caches when the app is left */
    public static void cleanup() {
        recoverMemory(0);
    }

    /** Tells the user that the full version unlocks all sources */
    public static final class UpgradeReminder {
        /** Shows the reminder after the delay, in ms */
        public void a(int delay) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, R.string.upgrade_reminder, Toast.LENGTH_LONG).show();
                }
            }, delay);
        }
    }

    // viewer
    /** The free memory, for preloading images */
    public static final MemoryInfo memoryInfo = new MemoryInfo();
    /** A device with little memory (a heap of 128 MB or less) preloads fewer images */
    public static final boolean isLowEndDevice = Runtime.getRuntime().maxMemory() <= 128L * 1024 * 1024;
    /** The item that an external player plays */
    public static final WebServerService.PlaybackSession playbackSession = new WebServerService.PlaybackSession();

    /** The viewer closed: its images leave the memory */
    public static void onViewerClosed() {
        recoverMemory(0);
    }

    public static final class MemoryInfo {
        /** @return the bytes that the heap can still take */
        public long getFreeHeapBytes() {
            Runtime runtime = Runtime.getRuntime();
            return runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
        }

        /** @return whether the device is not low on memory */
        public boolean hasEnoughMemory() {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            ((ActivityManager) appContext.getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(info);
            return !info.lowMemory;
        }
    }

    // protocols
    /** The charset of the text that the cloud APIs send and hash */
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    // tv
    /** The recently shown media, which the recommendations of the TV home screen offer; kept on the device */
    public static final AppState appState = new AppState();

    public static final class AppState {
        /** The recent recommended programs, oldest first */
        public final LinkedList<RecommendedProgram> recentPrograms = new LinkedList<>();
        /** The program to recommend next: the collection that the viewer showed last */
        public MediaItem nextProgram;
        private Context loadedFor;

        /** Reads the state kept on the device, once for each start of the app */
        public synchronized void load(Context context) {
            if (loadedFor == context.getApplicationContext())
                return;
            loadedFor = context.getApplicationContext();
            recentPrograms.clear();
            nextProgram = null;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            for (String line : prefs.getString("recent_programs", "").split("\n")) {
                String[] program = line.split("\t");
                if (program.length == 3)
                    recentPrograms.add(new RecommendedProgram(Uri.parse(program[0]), Long.parseLong(program[1]), "null".equals(program[2]) ? null : program[2]));
            }
            String recent = prefs.getString("recent_item", null);
            if (recent != null)
                onShown(context, Uri.parse(recent), prefs.getString("recent_title", null));
        }

        /** The viewer showed the collection: it is recommended next */
        public void onShown(Context context, Uri uri, String title) {
            load(context);
            MediaFolder handedOn = mediaItemCache.get(-1, uri);
            try {
                nextProgram = new MediaFolder(wq.sourceFor(uri), uri, handedOn != null ? handedOn.title : title != null ? title : uri.getLastPathSegment(), 0);
            } catch (InstantiationException e) {
                logException(e);
            }
            save(context, true);
        }

        /** Keeps the recent programs and the next one in the settings */
        public void save(Context context, boolean save) {
            StringBuilder text = new StringBuilder();
            for (RecommendedProgram program : recentPrograms)
                text.append(program.uri).append('\t').append(program.rowId).append('\t').append(program.fileName).append('\n');
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("recent_programs", text.toString())
                    .putString("recent_item", nextProgram == null ? null : nextProgram.uri.toString()).putString("recent_title", nextProgram == null ? null : nextProgram.title).apply();
        }
    }
}
