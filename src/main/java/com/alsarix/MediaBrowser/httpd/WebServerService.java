package com.alsarix.MediaBrowser.httpd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.MediaSourceBase;

import org.parceler.tw;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the media of the playback session over HTTP on this device, for external players
 */
public class WebServerService extends Service {
    public static final int PORT = 8089;
    private NanoHTTPD server;

    /** The item handed to an external player */
    public static final class PlaybackSession {
        private tw item;

        /** @return the address under which the item is served */
        public synchronized Uri b(tw item) {
            this.item = item;
            return Uri.parse("http://127.0.0.1:" + PORT + "/" + item.g() + "/" + Uri.encode(item.g));
        }

        synchronized tw c(String path) {
            return item != null && path.startsWith("/" + item.g() + "/") ? item : null;
        }

        /** Ends the session */
        public synchronized void a() {
            item = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        server = new NanoHTTPD("127.0.0.1", PORT) {
            @Override
            public Response serve(IHTTPSession session) {
                tw item = MediaBrowserApp.playbackSession.c(session.getUri());
                if (item == null)
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
                try {
                    InputStream in = "file".equals(item.i.getScheme()) ? new FileInputStream(item.i.getPath()) : item.c.J(null, item, 0, 0);
                    return newChunkedResponse(Response.Status.OK, MediaSourceBase.mimeTypeOfFileName(item.g), in);
                } catch (IOException e) {
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
                }
            }
        };
        try {
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        } catch (IOException e) {
            MediaBrowserApp.logException(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (MediaBrowserApp.useForegroundService && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel("server", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            startForeground(1, new Notification.Builder(this, "server").setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name)).build());
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onDestroy() {
        server.stop();
        super.onDestroy();
    }
}
