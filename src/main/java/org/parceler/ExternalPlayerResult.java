package org.parceler;

import android.content.Intent;

/**
 * Reads the result of an external player
 */
public final class ExternalPlayerResult {
    /**
     * @return whether the slideshow may go on: not when the user stopped the playback (MX Player's
     * "end_by" is "user")
     */
    public static Boolean mayContinue(Intent data) {
        return data == null || !"user".equals(data.getStringExtra("end_by"));
    }
}
