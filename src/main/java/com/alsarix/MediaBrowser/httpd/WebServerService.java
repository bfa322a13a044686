/*
 * Hands one media item at a time to external players over HTTP on the loopback address.
 * PlaybackSession, held in the static MediaBrowserApp.playbackSession and shared by the callers
 * and the server, stores the item and picks the port when serve is called, and returns the address
 * to give the player. When the service is created, it binds a NanoHTTPD server to that port and
 * answers each request by looking up the session's item from the path. The port is read once in
 * onCreate, so serve has to run before the service is created for the address and the listener to
 * agree.
 */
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

import org.parceler.MediaItem;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the media of the playback session over HTTP on this device, for external players
 */
public class WebServerService extends Service {
    private NanoHTTPD server;

    /** The item handed to an external player */
    public static final class PlaybackSession {
        private MediaItem item;
        /**
         * Stays 0 until the first serve, then keeps that value for every later item, so the
         * running server and later addresses use the same port.
         */
        private int port;

        /** @return the address under which the item is served, on a port that was free */
        public synchronized Uri serve(MediaItem item) {
            this.item = item;
            if (port == 0) {
                // Binding port 0 lets the system pick a free port; the socket is closed right away
                // so the server can bind that port later.
                try (ServerSocket socket = new ServerSocket(0)) {
                    port = socket.getLocalPort();
                } catch (IOException e) {
                    // If no port can be picked, this fixed port is used instead.
                    port = 8089;
                }
            }
            // The path is /CACHEKEY/TITLE; itemOfPath matches only the cache key segment, and the
            // title segment is not checked.
            return Uri.parse("http://127.0.0.1:" + port + "/" + item.cacheKey() + "/" + Uri.encode(item.title));
        }

        /** @return the item of the session, or null */
        public synchronized MediaItem getItem() {
            return item;
        }

        synchronized MediaItem itemOfPath(String path) {
            // After end(), or for another item's key, the result is null, which the server answers
            // with 404.
            return item != null && path.startsWith("/" + item.cacheKey() + "/") ? item : null;
        }

        /** Ends the session */
        public synchronized void end() {
            item = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        server = new NanoHTTPD("127.0.0.1", MediaBrowserApp.playbackSession.port) {
            @Override
            public Response serve(IHTTPSession session) {
                MediaItem item = MediaBrowserApp.playbackSession.itemOfPath(session.getUri());
                if (item == null)
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
                try {
                    return serve(item, session.getHeaders().get("range"));
                } catch (IOException e) {
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
                }
            }

            /** Sends the item's content, or the range "bytes=FROM-[TO]" of it when its length is known */
            private Response serve(MediaItem item, String range) throws IOException {
                String mimeType = MediaSourceBase.mimeTypeOfFileName(item.title);
                InputStream in = item.source.openStream(null, item, 0, 0);
                // The length is known only for a file stream, from its channel; any other stream
                // is sent chunked, with no range support.
                long length = in instanceof FileInputStream ? ((FileInputStream) in).getChannel().size() : -1;
                if (length < 0)
                    return newChunkedResponse(Response.Status.OK, mimeType, in);
                // Without a Range header the whole file is sent, from 0 to length - 1.
                long from = 0, to = length - 1;
                boolean partial = range != null && range.startsWith("bytes=");
                if (partial) {
                    // The limit -1 keeps the trailing empty field, so "bytes=100-" gives {"100",
                    // ""} and bounds[1] always exists.
                    String[] bounds = range.substring(6).split("-", -1);
                    from = Long.parseLong(bounds[0].trim());
                    // An end past the file is clamped: with length 150, "bytes=100-199" gives to =
                    // 149.
                    if (!bounds[1].trim().isEmpty())
                        to = Math.min(to, Long.parseLong(bounds[1].trim()));
                    if (from > to) {
                        in.close();
                        Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                        response.addHeader("Content-Range", "bytes */" + length);
                        return response;
                    }
                    in.skip(from);
                }
                // The byte count is inclusive: from 100 to 149 sends 50 bytes.
                Response response = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK, mimeType, in, to - from + 1);
                response.addHeader("Accept-Ranges", "bytes");
                if (partial)
                    response.addHeader("Content-Range", "bytes " + from + "-" + to + "/" + length);
                return response;
            }
        };
        try {
            // On failure the error is only logged, and the service stays up with nothing
            // listening.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        } catch (IOException e) {
            MediaBrowserApp.logException(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android 8 on, and only when the app asks for it, the service runs in the foreground
        // under a low-importance notification on the "server" channel.
        if (MediaBrowserApp.useForegroundService && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel("server", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            startForeground(1, new Notification.Builder(this, "server").setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name)).build());
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onDestroy() {
        // Closes the listener that onCreate opened.
        server.stop();
        super.onDestroy();
    }
}
