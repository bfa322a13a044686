package org.parceler;

import android.app.NotificationManager;

import com.alsarix.MediaBrowser.recommendations.RecommendationsService;
import com.alsarix.MediaBrowser.util.BitmapLoaderAsyncTask;

/**
 * Publishes the loaded picture of a program: in the TV channel, or as a notification where the
 * service has a notification manager (before Android O); then lets the service go on
 */
public class ProgramPublisher implements BitmapLoaderAsyncTask.Callback {
    private final RecommendationsService service;
    private final NotificationManager notificationManager;

    public ProgramPublisher(RecommendationsService service, NotificationManager notificationManager) {
        this.service = service;
        this.notificationManager = notificationManager;
    }

    @Override
    public void onLoadComplete(BitmapLoaderAsyncTask task, LoadedImage image, Exception e) {
        if (image != null) {
            if (notificationManager != null)
                RecommendationsService.publishNotification(service, notificationManager, task.item, image);
            else
                RecommendationsService.addPreviewThumbnail(service, task.item, image, service.thumbnailCache, service.channelId);
        }
        service.completion.release();
    }
}
