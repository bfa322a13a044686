package org.parceler;

import android.app.Activity;

/**
 * The activity's handler of results for request code 4: holds the SignInResultHolder of a running
 * sign-in
 */
public class ActivityResultHandler {
    public final Activity activity;
    /** The SignInResultHolder of the running sign-in, or null */
    public Object pending;

    public ActivityResultHandler(Activity activity) {
        this.activity = activity;
    }

    /** Releases the handler */
    public void release() {
        pending = null;
    }
}
