package org.parceler;

import android.content.Intent;

/**
 * Holds what waits for the result of an activity that a sign-in started (request code 4)
 */
public class SignInResultHolder {

    /** Receives the result */
    public interface Receiver {
        void handleActivityResult(int requestCode, int resultCode, Intent data);
    }

    public Receiver receiver;

    public SignInResultHolder(Receiver receiver) {
        this.receiver = receiver;
    }
}
