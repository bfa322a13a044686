package org.parceler;

import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;

/**
 * A host that can sign the user in when a source needs it
 */
public interface SignInHost {

    /** Resumes the work that needed the sign-in */
    interface Retry {
        void retry();
    }

    /**
     * Starts the sign-in that the error asks for
     *
     * @return whether a sign-in was started; the listener is told when it is done
     */
    boolean handleMediaItemNotFound(MediaItemNotFoundException exception, Retry listener);
}
