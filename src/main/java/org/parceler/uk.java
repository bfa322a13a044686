package org.parceler;

import android.app.Activity;

import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;
import com.alsarix.MediaBrowser.core.activity.FullscreenActivity;
import com.alsarix.MediaBrowser.core.auth.PermissionDeniedException;

import java.lang.ref.WeakReference;

/**
 * Starts the sign-in or the permission request that a source's error asks for
 */
public class uk {

    /** A running sign-in */
    public static class a {
        /** Its Google sign-in, or null */
        public ul c;
        public final um.a d;

        public a(um.a listener) {
            this.d = listener;
        }
    }

    /** The running sign-in, or null */
    public a a;
    /** The activity that runs it */
    public WeakReference<Activity> b;

    /**
     * @param host the activity that shows the sign-in, or null when none may be shown
     * @return whether a sign-in was started
     */
    public boolean a(Activity host, MediaItemNotFoundException exception, um.a listener) {
        if (host == null)
            return false;
        if (xf.a(host, exception, listener))
            return true;
        if (exception instanceof PermissionDeniedException) {
            a = new a(listener);
            b = new WeakReference<>(host);
            host.requestPermissions(FullscreenActivity.mediaPermissions(), 1);
            return true;
        }
        return false;
    }
}
