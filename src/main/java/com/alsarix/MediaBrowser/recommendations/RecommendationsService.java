/*
 * Background service that publishes the app's next recommended item, held in app state as
 * nextProgram, to the TV home screen. On API 26 and later onCreate finds or creates a preview
 * channel and addPreviewThumbnail inserts a preview program into it; on older devices
 * publishNotification posts a recommendation notification instead. onHandleIntent starts a bitmap
 * load for the item and waits on the completion semaphore. Both publishing paths record the item
 * through addToRecentPrograms, which caps the recent list and clears nextProgram. requestUpdate
 * and scheduleUpdates start the service at once or hourly through AlarmManager.
 */
package com.alsarix.MediaBrowser.recommendations;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.MediaViewerActivity;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.util.BitmapLoaderAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.parceler.FileCache;
import org.parceler.RecommendationsChannel;
import org.parceler.LoadedImage;
import org.parceler.MediaItem;
import org.parceler.MediaSource;
import org.parceler.RecommendedProgram;
import org.parceler.SignInController;
import org.parceler.ProgramPublisher;
import org.parceler.DroppedPictureListener;
import org.parceler.BackgroundTask;

public class RecommendationsService extends IntentService {
    public static final int DEFAULT_FLAG = 0;

    /**
     * The queued item read from app state in onCreate and again for each handled intent.
     */
    public MediaItem program;
    /**
     * The running bitmap load, cancelled in onDestroy if still set.
     */
    public BackgroundTask pipeline;
    public FileCache thumbnailCache;
    public final SignInController authHelper = new SignInController();
    /**
     * Starts with no permits, so tryAcquire in onHandleIntent waits until a permit is released or
     * 120 seconds pass.
     */
    public final Semaphore completion = new Semaphore(0);
    public NotificationManager notificationManager;
    /**
     * -1 means no usable preview channel; on API 26 and later that makes onHandleIntent and
     * addPreviewThumbnail do nothing.
     */
    public long channelId = -1;

    public RecommendationsService() {
        super("RecommendationsService");
    }

    /** Prepares the next recommendation */
    public static void requestUpdate() {
        // Uses the application context so it can be called from anywhere; IntentService queues
        // each start and handles them one at a time on its worker thread.
        Context context = MediaBrowserApp.getAppContext();
        context.startService(new Intent(context, RecommendationsService.class));
    }

    public static void addToRecentPrograms(Context context, Uri programUri, long id, String filename) {
        MediaBrowserApp.appState.recentPrograms.add(new RecommendedProgram(programUri, id, filename));
        // Oldest entries leave from the front until eight remain; for example adding a ninth
        // evicts exactly one. Evicted preview programs are deleted from the TV provider on API 26
        // and later, while notification entries carry rowId -1 and are skipped; a failed delete is
        // logged and eviction goes on.
        while (MediaBrowserApp.appState.recentPrograms.size() > 8) {
            RecommendedProgram data = MediaBrowserApp.appState.recentPrograms.removeFirst();
            if (data != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && data.rowId != -1) {
                try {
                    context.getContentResolver().delete(ContentUris.withAppendedId(TvContract.PreviewPrograms.CONTENT_URI, data.rowId), null, null);
                } catch (Exception ex) {
                    MediaBrowserApp.logException(ex);
                }
            }
        }
        // Published: a run with nothing new shown does not publish it again
        if (MediaBrowserApp.appState.nextProgram != null && programUri.equals(MediaBrowserApp.appState.nextProgram.uri))
            MediaBrowserApp.appState.nextProgram = null;
        // Saved right away so the recents list and a cleared nextProgram outlive the service
        // instance.
        MediaBrowserApp.appState.save(MediaBrowserApp.getAppContext(), true);
    }

    public static void addPreviewThumbnail(RecommendationsService context, MediaItem program, LoadedImage asset, FileCache thumbnailCache, long channelId) {
        // Returns without effect when channelId is -1, or when no temp file or cache key is
        // available.
        if (channelId != -1) {
            Context appContext = MediaBrowserApp.getAppContext();
            Intent intent = MediaViewerActivity.createIntent(context, program, null, true, true);
            File tempFile = thumbnailCache.createTempFile(".png");
            String key = program.cacheKey();
            if (tempFile != null && key != null) {
                try (OutputStream out = new FileOutputStream(tempFile)) {
                    // If compression fails, nothing is inserted for this program.
                    if (asset.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out)) {
                        // The stream is closed before thumbnailCache.keep handles the file, so the
                        // PNG bytes are fully written by then.
                        out.close();
                        // keep stores the file under the item's cache key and returns the file to
                        // use, or null, in which case nothing is published.
                        tempFile = thumbnailCache.keep(tempFile, key);
                        if (tempFile != null) {
                            String authority = appContext.getString(R.string.file_provider_authority);
                            // The content URI joins the app's file provider authority with the
                            // cached file name, so the image is served through that provider.
                            Uri programArtUri = new Uri.Builder().scheme("content")
                                    .authority(authority)
                                    .path(tempFile.getName()).build();
                            if (programArtUri != null) {
                                ContentValues builder = new ContentValues();
                                builder.put("channel_id", Long.valueOf(channelId));
                                builder.put("type", Integer.valueOf(4));
                                builder.put("title", program.title);
                                builder.put("short_description", program.description);
                                builder.put("poster_art_uri", programArtUri.toString());
                                builder.put("thumbnail_uri", programArtUri.toString());
                                // The activity intent is serialized in intent: scheme form so it
                                // can be stored as text in intent_uri and rebuilt when the program
                                // is opened.
                                Uri intentUri = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
                                builder.put("intent_uri", intentUri != null ? intentUri.toString() : null);
                                Uri insertedUri = appContext.getContentResolver().insert(TvContract.PreviewPrograms.CONTENT_URI, builder);
                                if (insertedUri != null) {
                                    // The inserted row id is recorded so addToRecentPrograms can
                                    // delete this program once it falls out of the recent list.
                                    addToRecentPrograms(appContext, program.uri, ContentUris.parseId(insertedUri), tempFile.getName());
                                }
                            } else {
                                tempFile.delete();
                            }
                        }
                    }
                } catch (IOException ex) {
                    MediaBrowserApp.logException(ex);
                }
            }
        }
    }

    public static void publishNotification(RecommendationsService context, NotificationManager notificationManager, MediaItem program, LoadedImage asset) {
        String programName = program.title;

        try {
            // Deriving the id from the program URI means republishing the same item replaces its
            // notification, and FLAG_UPDATE_CURRENT makes the matching PendingIntent carry the new
            // intent extras.
            int id = program.uri.toString().hashCode();
            Intent intent = MediaViewerActivity.createIntent(context, program, null, true, true);
            Notification.Builder builder = new Notification.Builder(context.getApplicationContext());
            // A null title throws here; the catch logs it and no notification is posted or
            // recorded.
            builder.setContentTitle(Objects.requireNonNull(program.title));
            builder.setContentText(program.description);
            builder.setSmallIcon(R.drawable.leanback_recommendation_logo);
            builder.setColor(0xFF222222);
            builder.setCategory(Notification.CATEGORY_RECOMMENDATION);
            builder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            Bitmap bitmap = asset.getBitmap();
            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
            }

            // Recording happens before notify, and rowId -1 marks an entry with no preview-program
            // row to delete later.
            Notification notification = builder.build();

            // add notification program to recents
            addToRecentPrograms(MediaBrowserApp.getAppContext(), program.uri, -1, null);
            // publish notification
            notificationManager.notify(id, notification);
        } catch (Exception ex) {
            MediaBrowserApp.logException(ex);
        }
    }

    /**
     * Schedules or cancels the hourly recommendation updates
     * @param enable whether to enable scheduled updates
     */
    public static void scheduleUpdates(Context context, boolean enable) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Enabling and disabling build the same intent with request code 0, so cancel matches
            // the alarm that enable set.
            Intent intent = new Intent(context, RecommendationsService.class);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_UPDATE_CURRENT
            // alone.
            if (Build.VERSION.SDK_INT >= 23) flags |= PendingIntent.FLAG_IMMUTABLE;
            PendingIntent sender = PendingIntent.getService(context, 0, intent, flags);
            if (enable) {
                // With ELAPSED_REALTIME, 5000 is an absolute time since boot, so if that moment
                // has passed the first run comes soon; later runs come about hourly, batched by
                // the system, and do not wake a sleeping device.
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 5000, AlarmManager.INTERVAL_HOUR, sender);
            } else {
                alarmManager.cancel(sender);
            }
        }
    }
    @Override
    public final void onCreate() {
        super.onCreate();
        // Created once per service instance; shared thumbnails go under the app's files directory.
        if (thumbnailCache == null) {
            File rootDir = new File(MediaBrowserApp.getAppContext().getFilesDir(), "sharedThumbnails");
            thumbnailCache = new FileCache(rootDir, 500, 1728000000L, new DroppedPictureListener(this, this));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel = getString(R.string.leanback_channel_recommended);
            long id = -1;
            // Scans every channel for one whose display name matches the app's recommendations
            // name; the first match ends the scan.
            try (Cursor cursor = getContentResolver().query(TvContract.Channels.CONTENT_URI, RecommendationsChannel.COLUMNS, null, null, null)) {
                boolean found = false;
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ContentValues existing = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(cursor, existing);
                        if (channel.equals(existing.getAsString("display_name"))) {
                            found = true;
                            // a channel with this name that is not browsable yields no id
                            Integer browsable = existing.getAsInteger("browsable");
                            // A match that is not browsable sets found but leaves id at -1, so no
                            // second channel is created and previews are skipped.
                            if (browsable != null && browsable == 1) {
                                Long existingId = existing.getAsLong("_id");
                                RecommendationsChannel.setLogo(this, existingId == null ? -1L : existingId);
                                id = existingId == null ? -1L : existingId;
                            }
                            break;
                        }
                    } while (cursor.moveToNext());
                }
                // With no match, a preview channel is inserted, given its logo and passed to
                // requestChannelBrowsable, which asks the user to show it.
                if (!found) {
                    ContentValues recommendationsChannel = new ContentValues();
                    recommendationsChannel.put("type", "TYPE_PREVIEW");
                    recommendationsChannel.put("display_name", channel);
                    recommendationsChannel.put("description", "");
                    recommendationsChannel.put("app_link_intent_uri", (String) null);
                    id = ContentUris.parseId(getContentResolver().insert(TvContract.Channels.CONTENT_URI, recommendationsChannel));
                    RecommendationsChannel.setLogo(this, id);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // set channel as browsable
                        TvContract.requestChannelBrowsable(this, id);
                    }
                }
            } catch (Exception ex) {
                // Any failure during lookup or creation leaves channelId at -1.
                MediaBrowserApp.logException(ex);
                id = -1;
            }
            channelId = id;
        } else {
            // Only devices before API 26 get a NotificationManager; on newer ones it stays null.
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // App state must be loaded before nextProgram is read from it.
        MediaBrowserApp.appState.load(this);
        program = MediaBrowserApp.appState.nextProgram;
    }

    @Override
    public final void onDestroy() {
        // Cancelling here stops a load still running after onHandleIntent returned or timed out.
        if (pipeline != null) {
            pipeline.cancel();
            pipeline = null;
        }
        thumbnailCache = null;
        notificationManager = null;
        program = null;
        super.onDestroy();
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        try {
            // Before API 26 the notification path always runs; from API 26 a channel id is
            // required.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || channelId != -1) {
                // Read afresh for each intent, since a successful publish clears nextProgram
                // through addToRecentPrograms.
                MediaItem current = program = MediaBrowserApp.appState.nextProgram;
                if (current != null) {
                    MediaSource source = current.source;
                    Uri uri = current.uri;
                    // Loads the picture at 640 by 360 and hands it to ProgramPublisher together
                    // with this service and its notification manager.
                    pipeline = new BitmapLoaderAsyncTask(current, new Point(640, 360), 18, null, new ProgramPublisher(this, notificationManager));
                    // Blocking holds the worker thread, and so the service, alive while the load
                    // runs; IntentService stops and calls onDestroy once this returns with no
                    // intents pending.
                    completion.tryAcquire(120, TimeUnit.SECONDS);
                }
            }
        } catch (InterruptedException ex) {
            // interrupted while waiting, nothing left to do
        } catch (Exception ex) {
            MediaBrowserApp.logException(ex);
        }
    }
}
