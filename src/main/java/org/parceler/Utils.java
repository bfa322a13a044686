package org.parceler;

import android.net.Uri;

import java.util.Locale;

/**
 * The app's static helpers.
 */
public final class Utils {

    /**
     * Formats a duration given in ms. As a clock (z true) it reads [-][h:]m:ss, so -90000 gives
     * "-1:30" and 4096 gives "0:04"; otherwise it is given in seconds, "4 s" or "4.1 s".
     */
    public static String formatDuration(long j, boolean z) {
        if (!z) {
            return j % 1000 == 0 ? (j / 1000) + " s" : String.format(Locale.getDefault(), "%.1f s", j / 1000.0);
        }
        long abs = Math.abs(j) / 1000;
        String sign = j < 0 ? "-" : "";
        if (abs >= 3600) {
            return String.format(Locale.ENGLISH, "%s%d:%02d:%02d", sign, abs / 3600, (abs / 60) % 60, abs % 60);
        }
        return String.format(Locale.ENGLISH, "%s%d:%02d", sign, abs / 60, abs % 60);
    }

    /** @return whether the two Uris are equal, or both null */
    public static boolean equal(Uri a, Uri b) {
        return a == null ? b == null : a.equals(b);
    }

    /** @return the error's message for the user: its localized message, else its kind */
    public static String messageOf(Exception e) {
        String message = e.getLocalizedMessage();
        return message != null && !message.isEmpty() ? message : e.getClass().getSimpleName();
    }
}
