package com.alsarix.MediaBrowser.protocols;

import android.net.Uri;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.core.MediaSourceBase;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.parceler.cxx;
import org.parceler.cxy;
import org.parceler.cyb;
import org.parceler.cyc;
import org.parceler.cyd;
import org.parceler.cyf;
import org.parceler.cyh;
import org.parceler.cyi;
import org.parceler.cyo;
import org.parceler.czw;
import org.parceler.dgb;
import org.parceler.dgg;
import org.parceler.dgh;
import org.parceler.ep;
import org.parceler.tz;
import org.parceler.ua;
import org.parceler.ye;

/**
 * Simple wrapper methods around the Dropbox HTTP API calls.
 */
public class DropboxAPI {
    // Dropbox Object JSON partial mapping

    /** The public web endpoint. */
    public static final String OAUTH_AUTHORIZE_URL = "https://www.dropbox.com/1/oauth2/authorize";

    /** The API endpoint for the OAuth token. */
    public static final String OAUTH_TOKEN_URL = "https://api.dropboxapi.com/1/oauth2/token";

    /** The API endpoint used for most API requests. */
    public static final String ENDPOINT_URL = "https://api.dropboxapi.com/2";

    /** The API endpoint used for content requests. */
    public static final String CONTENT_ENDPOINT_URL = "https://content.dropboxapi.com/2";

    /** HTTP status code for too many requests. */
    public static final int HTTP_RETRY_ERROR_CODE = 429;

    public static class DbAuthFinish {
        public String access_token;
    }

    public static class DbAccountInfo {
        public String account_id;
        public DbUser name;
    }

    public static class DbUser {
        public String display_name;
    }

    /**
     * One file or folder entry from a listing.
     */
    public static class DbEntry {
        public String name;
        public String path_lower;
        public long size;

        @cyo(a = ".tag")
        private String tag;
        public boolean isFolder() {
            return "folder".equals(tag);
        }

        public boolean isFile() {
            return "file".equals(tag);
        }

        /**
         * Only the "folder" and "file" tags count as valid; any other tag is neither.
         */
        public boolean isValid() {
            return "folder".equals(tag) || "file".equals(tag);
        }

        public DbMediaInfo media_info;
        public String client_modified;

        private Date mCachedExifDate;
        /**
         * The first successful parse is cached. A missing time is looked up again on every call
         * and returns null.
         */
        public Date getCaptureDate() {
            if (mCachedExifDate != null) return mCachedExifDate;
            try {
                if (media_info != null && media_info.time_taken != null)
                    synchronized (msDropboxDateFormat) {
                        mCachedExifDate = msDropboxDateFormat.parse(media_info.time_taken);
                        return mCachedExifDate;
                    }
            }
            catch (ParseException e) {
                MediaBrowserApp.logException(e);
            }

            return null;
        }

        /**
         * 0 stands for "no capture date".
         */
        public long getCaptureDateAsLong() {
            Date date = getCaptureDate();
            return (date != null) ? date.getTime() : 0;
        }

        /** Helper method for getting the value from the fileDate data string */
        public long getFileDate() {
            if (client_modified != null)
                try {
                    synchronized (msDropboxDateFormat) {
                        Date date = msDropboxDateFormat.parse(client_modified);
                        if (date != null)
                            return date.getTime();
                    }
                }
                catch (ParseException e) {
                    MediaBrowserApp.logException(e);
                }

            return 0;
        }
    }

    public static class DbEntryResult {
        public DbEntry[] entries;
        public boolean has_more;
        public String cursor;
    }

    public static class DbMediaInfo {
        public String time_taken;
    }

    public String mAccessToken;
    private final String TAG = getClass().getSimpleName();
    public final ye mHttpHeaders = new ye();
    public final cxx mGson;
    public final String szAccountID;
    public final String owner;

    public DropboxAPI(String accessToken) throws IOException
    {
        // Runs before the null check. A null token leaves the headers empty, and the check below
        // then throws.
        initHttpHeaders(accessToken);

        // Custom adapters for media info and for the ep map, used for every request body and
        // response in this class.
        mGson = new cxy().a(
            (Type) DbMediaInfo.class, (Object) new DbDbMediaInfoDeserializer()).a(
            (Type) ep.class, (Object) new SimpleArrayMapJsonSerializer()).b();

        if (accessToken == null) {
            throw new MediaSourceBase.InvalidTokenException();
        }

        dgh response = tz.a(DropboxAPI.ENDPOINT_URL + "/users/get_current_account", dgg.a(CONTENT_TYPE_JSON, "null"), mHttpHeaders, HTTP_RETRY_ERROR_CODE);
        // A 400 reply counts as a bad token and is checked before the general response check.
        if (response.c == 400) {
            throw new MediaSourceBase.InvalidTokenException();
        }
        ua.a(response);

        DbAccountInfo accountInfo = mGson.a(response.g.f(), DbAccountInfo.class);
        if (accountInfo == null || accountInfo.name.display_name == null || accountInfo.account_id == null) {
            throw new MediaSourceBase.IllegalResponseException();
        }

        szAccountID = accountInfo.account_id;
        owner = accountInfo.name.display_name;
    }

    /**
     * Picks the smallest thumbnail bucket at least as wide as size: 100 gives w128h128 and 641
     * gives w1024h768. -1 or anything over 1024 gives a full file download. 0 and other negatives
     * fall through to w32h32.
     */
    public String buildDownloadUrl(String path, int size) {
        // ?size=size {w32h32, w64h64, w128h128, w640h480, w1024h768}
        String imageSize = null;
        if (size != -1 && size <= 1024) {
            if (size > 640)
                imageSize = "w1024h768";
            else if (size > 128)
                imageSize = "w640h480";
            else if (size > 64)
                imageSize = "w128h128";
            else if (size > 32)
                imageSize = "w64h64";
            else
                imageSize = "w32h32";
        }

        ep params = new ep(4);
        params.put("path", path);

        String arg;
        Uri endpointUri;
        if (imageSize != null) // Thumbnail?
        {
            params.put("format", "jpeg");
            params.put("size", imageSize);
            arg = mGson.a(params);
            endpointUri = Uri.parse(DropboxAPI.CONTENT_ENDPOINT_URL + "/files/get_thumbnail");
        } else {
            arg = mGson.a(params);
            endpointUri = Uri.parse(DropboxAPI.CONTENT_ENDPOINT_URL + "/files/download");
        }

        // The parameters travel as JSON in the arg query parameter.
        return endpointUri.buildUpon().appendQueryParameter("arg", arg).build().toString();
    }

    /**
     * For the first page, pass a null cursor and the folder path. After that, pass the cursor from
     * the previous DbEntryResult; path is then ignored.
     */
    public DbEntryResult enumFiles(String path, String cursor) throws IOException {
        if (mHttpHeaders.size() == 0) throw new MediaSourceBase.InvalidTokenException();

        dgh response;

        // Enumerate files and folders
        if (cursor == null) {
            ep params = new ep(4);
            params.put("path", path);
            // Media info is requested so that entries carry time_taken for getCaptureDate.
            params.put("include_media_info", true);
            String json = mGson.a(params);
            response = tz.a(DropboxAPI.ENDPOINT_URL + "/files/list_folder",
                dgg.a(CONTENT_TYPE_JSON, json), mHttpHeaders, HTTP_RETRY_ERROR_CODE);
        } else {
            ep params = new ep(4);
            params.put("cursor", cursor);
            String json = mGson.a(params);
            response = tz.a(DropboxAPI.ENDPOINT_URL + "/files/list_folder/continue",
                dgg.a(CONTENT_TYPE_JSON, json), mHttpHeaders, HTTP_RETRY_ERROR_CODE);
        }

        ua.a(response);
        return mGson.a(response.g.f(), DbEntryResult.class);
    }

    public void initHttpHeaders(String accessToken) {
        // The token and its header are swapped under one lock, so code holding this lock sees a
        // matching pair.
        synchronized (mHttpHeaders) {
            mHttpHeaders.clear();
            mAccessToken = accessToken;
            if (accessToken != null) {
                mHttpHeaders.a("Authorization", "Bearer ".concat(accessToken));
            }
        }
    }

    private static final dgb CONTENT_TYPE_JSON = dgb.b("application/json");
    /**
     * Writes the map as a JSON object. Keys pass through String.valueOf, values are serialized by
     * the context, and a null map gives null.
     */
    static class SimpleArrayMapJsonSerializer implements cyi<ep> {
        public static final Type TYPE = new czw<ep>(){}.getType();

        private SimpleArrayMapJsonSerializer() {}

        @Override
        public cyd serialize(ep map, Type type, cyh context)
        {
            if (map == null) return null;
            final cyf js = new cyf();
            final int mapSize = map.size();
            for (int i = 0; i < mapSize; i++)
            {
                final Object key = map.b(i);
                final Object value = map.c(i);
                js.a(String.valueOf(key), context.a(value));
            }
            return js;
        }
    }

    static class DbDbMediaInfoDeserializer implements cyc<DbMediaInfo>
    {
        private DbDbMediaInfoDeserializer() {
        }

        @Override
        public DbMediaInfo deserialize(cyd json, Type type, cyb context)  {
            try {
                cyf obj = json.i();
                if (obj.a("metadata")) {
                    cyf metadata = (cyf) obj.a.get("metadata");
                    if (metadata.a("time_taken")) {
                        DbMediaInfo mediaInfo = new DbMediaInfo();
                        mediaInfo.time_taken = metadata.b("time_taken").c();
                        return mediaInfo;
                    }
                }
            }
            catch (JsonParseException e) {
                MediaBrowserApp.logException(e);
            }

            return null;
        }
    }

    /**
     * Shared and not thread-safe, so every parse holds its lock. The trailing Z is matched as
     * literal text, not as a zone; the zone comes from MediaBrowserApp.TIME_ZONE.
     */
    private static final SimpleDateFormat msDropboxDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    static {
        msDropboxDateFormat.setTimeZone(MediaBrowserApp.TIME_ZONE);
    }

}
