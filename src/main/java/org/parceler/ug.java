package org.parceler;

import android.app.Activity;

/**
 * The activity's handler of results for request code 4: holds the akh of a running sign-in
 */
public class ug {
    public final Activity b;
    /** The akh of the running sign-in, or null */
    public Object a;

    public ug(Activity activity) {
        this.b = activity;
    }

    /** Releases the handler */
    public void a() {
        a = null;
    }
}
