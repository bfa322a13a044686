package org.parceler;

import android.content.Intent;

/**
 * Holds what waits for the result of an activity that a sign-in started (request code 4)
 */
public class akh {

    /** Receives the result */
    public interface a {
        void handleActivityResult(int requestCode, int resultCode, Intent data);
    }

    public a a;

    public akh(a receiver) {
        this.a = receiver;
    }
}
