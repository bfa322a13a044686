package com.alsarix.MediaBrowser.protocols.api;

import android.net.Uri;

import androidx.annotation.Keep;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.core.MediaSourceBase;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Response;

public final class GoogleDriveAPI {
    private static final String msGoogleDriveApiEntry = "https://www.googleapis.com/drive/v3";
    public final String userDisplayName;
    public String accessToken;

    @Keep
    public static class GDUser {
        public String permissionId;
        public String displayName;
    }

    @Keep
    public static class GDPlusUser {
        public String id;
        public String displayName;
    }

    @Keep
    public static class GDAbout {
        public GDUser user;
    }

    @Keep
    public static class GDFile {
        /**
         * Shared by every GDFile. A SimpleDateFormat carries state while parsing, so all use goes
         * through the lock in parseDateStr2. The 'T' form is the RFC 3339 time of modifiedTime,
         * which Drive gives in UTC, so it is read in UTC; the others (EXIF times, which carry no
         * zone) in the device default zone. After normalization the patterns differ only in the
         * separator between date and time.
         */
        private static final SimpleDateFormat[] msGoogleDriveDateFormats = new SimpleDateFormat[] {
                new SimpleDateFormat("yyyy/MM/dd'T'HH/mm/ss", Locale.US),
                new SimpleDateFormat("yyyy/MM/dd HH/mm/ss", Locale.US),
                new SimpleDateFormat("yyyy/MM/dd/HH/mm/ss", Locale.US)
        };
        static {
            msGoogleDriveDateFormats[0].setTimeZone(MediaBrowserApp.TIME_ZONE);
        }
        /**
         * Returns epoch milliseconds, or 0 for null, for strings of five characters or fewer, and
         * for text that no pattern accepts. parse(String) stops after the seconds, so trailing
         * text is ignored. For example, "2021-03-04T05:06:07.000Z" becomes
         * "2021/03/04T05/06/07/000Z". The first pattern matches it, in UTC, and ignores "/000Z".
         */
        private static long parseDateStr2(String s)
        {
            if(null == s || s.length() <= 5)
                return 0;

            // all separators become '/' so one set of patterns covers every variant
            String normalized = s.replaceAll("[\\-.:]", "/");
            synchronized (msGoogleDriveDateFormats)
            {
                for(int count = 0; count < msGoogleDriveDateFormats.length; count++)
                {
                    try {
                        Date date = msGoogleDriveDateFormats[count].parse(normalized);
                        if(null == date)
                            continue;
                        return date.getTime();
                    } catch (ParseException ex) {
                        // Only the last pattern's failure is reported, so each unparseable string
                        // is reported once.
                        if(count == msGoogleDriveDateFormats.length - 1)
                            MediaBrowserApp.logException(new IllegalStateException("Illegal date format: '" + s + "'", ex));
                    }
                }
            }
            return 0;
        }
        public static void testDateParser()
        {
        }
        /**
         * -1 means not computed yet. A result of 0, from missing or unparseable input, is cached
         * too and never reparsed.
         */
        private long mCachedExifDate = -1;
        private long mCachedFileDate = -1;
        public long getExifDate()
        {
            if(mCachedExifDate == -1)
            {
                mCachedExifDate = null == imageMediaMetadata ? 0 : parseDateStr2(imageMediaMetadata.time);
            }
            return mCachedExifDate;
        }
        public long getFileDate()
        {
            if (mCachedFileDate == -1)
            {
                mCachedFileDate = parseDateStr2(modifiedTime);
            }

            return mCachedFileDate;
        }
        public String id;
        public String name;
        public String description;
        public String originalFilename;
        public String mimeType;
        public long size;
        public boolean trashed;
        public String modifiedTime;
        public String thumbnailLink;
        public GDImageMetaData imageMediaMetadata;
        public GDVideoMetaData videoMediaMetadata;
    }

    @Keep
    public static class GDImageMetaData {
        public int width;
        public int height;
        public int rotation;
        public String time;
    }

    @Keep
    public static class GDVideoMetaData {
        public long durationMillis;
    }

    @Keep
    public static class GDFileList {
        public GDFile[] files;
        public String nextPageToken;
    }

    @Keep
    public static class GDAuthResponse {
        public String device_code;
        public long expires_in;
        public long interval;
        public String user_code;
        public String verification_url;
    }

    @Keep
    public static class GDAuthFinish {
        public String token_type;
        public String access_token;
        public String refresh_token;
        public int expires_in;
    }

    /**
     * object is appended already encoded, so the caller must escape it. A null fields value
     * requests "*", meaning all fields. The token goes in the query string and is added only when
     * it is set.
     */
    public final Uri.Builder buildRequest(String object, String q, String fields) {

        Uri.Builder retval = Uri.parse(msGoogleDriveApiEntry)
                .buildUpon()
                .appendEncodedPath(object)
                ;
        retval.appendQueryParameter("fields", null == fields ? "*" : fields);
        if (null != q) retval.appendQueryParameter("q", q);
        if (null != this.accessToken)
            retval.appendQueryParameter("access_token", accessToken);

        return retval;
    }

    /**
     * Checks the token by requesting "about". Throws IllegalResponseException unless the reply
     * holds a user with both displayName and permissionId. userDisplayName is final, so it is
     * assigned only on success.
     */
    public GoogleDriveAPI(String accessToken) throws IOException {
        synchronized (this) {
            this.accessToken = accessToken;
        }
        String url = buildRequest("about", null, null).toString();

        try (Response response = MediaSourceBase.executeGet(url, null)) {
            MediaSourceBase.checkResponse(response);
            GDAbout about = MediaSourceBase.gson.fromJson(response.body().charStream(), GDAbout.class);
            if( about != null &&
                    null != about.user &&
                    null != about.user.displayName &&
                    null != about.user.permissionId) {
                userDisplayName = about.user.displayName;
            }
            else {
                throw new MediaSourceBase.IllegalResponseException();
            }
        }
    }

    /**
     * id is inserted without escaping. The URL carries no access token.
     */
    public static String fileDownloadUrl(String id) {
        return String.format("%s/files/%s?alt=media", msGoogleDriveApiEntry, id);
    }

}
