/*
 * Wraps HTTP calls to a file-hosting API. The constructor sets a bearer Authorization header and
 * builds one Gson instance with two custom adapters. It posts to get_current_account with retry on
 * status 429, treats status 400 as an invalid token, and keeps the account ID and display name.
 * enumFiles pages through a folder: it uses list_folder with a path when no cursor is given and
 * list_folder/continue when one is. buildDownloadUrl returns a URL whose JSON arguments travel in
 * an "arg" query parameter, switching to the thumbnail call when a size bucket applies. Entry
 * dates are parsed with a shared formatter locked per call.
 */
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

import androidx.collection.ArrayMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.parceler.HeaderList;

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

    public static class DbEntry {
        public String name;
        public String path_lower;
        public long size;

        /**
         * Gson fills this from the ".tag" JSON key. A missing tag or any tag other than "folder"
         * or "file" makes isValid false.
         */
        @SerializedName(".tag")
        private String tag;
        public boolean isFolder() {
            return "folder".equals(tag);
        }

        public boolean isFile() {
            return "file".equals(tag);
        }

        public boolean isValid() {
            return "folder".equals(tag) || "file".equals(tag);
        }

        public DbMediaInfo media_info;
        public String client_modified;

        /**
         * Only a successful parse is cached; while no date is available, each call tries again.
         */
        private Date mCachedExifDate;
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

        public long getCaptureDateAsLong() {
            Date date = getCaptureDate();
            // An entry with no capture date yields 0.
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

            // A missing or unparsable client_modified gives 0.
            return 0;
        }
    }

    public static class DbEntryResult {
        public DbEntry[] entries;
        /**
         * When has_more is true, cursor is passed back to enumFiles to get the next page.
         */
        public boolean has_more;
        public String cursor;
    }

    public static class DbMediaInfo {
        public String time_taken;
    }

    public String mAccessToken;
    private final String TAG = getClass().getSimpleName();
    public final HeaderList mHttpHeaders = new HeaderList();
    public final Gson mGson;
    public final String szAccountID;
    public final String owner;

    public DropboxAPI(String accessToken) throws IOException
    {
        // Headers are set before the null check, so a null token leaves them empty and then
        // throws.
        initHttpHeaders(accessToken);

        // Custom adapters for media info and for the ArrayMap, used for every request body and
        // response in this class.
        mGson = new GsonBuilder().registerTypeAdapter(
            (Type) DbMediaInfo.class, (Object) new DbDbMediaInfoDeserializer()).registerTypeAdapter(
            (Type) ArrayMap.class, (Object) new SimpleArrayMapJsonSerializer()).create();

        if (accessToken == null) {
            throw new MediaSourceBase.InvalidTokenException();
        }

        // The JSON literal "null" is sent as the body because this call takes no arguments.
        Response response = MediaSourceBase.executePostWithRetry(DropboxAPI.ENDPOINT_URL + "/users/get_current_account", RequestBody.create(CONTENT_TYPE_JSON, "null"), mHttpHeaders, HTTP_RETRY_ERROR_CODE);
        // A 400 reply is reported as a bad token before the generic status check runs.
        if (response.code() == 400) {
            throw new MediaSourceBase.InvalidTokenException();
        }
        MediaSourceBase.checkResponse(response);

        DbAccountInfo accountInfo = mGson.fromJson(response.body().charStream(), DbAccountInfo.class);
        // Both the account ID and the display name must be present; they fill the final fields
        // below.
        if (accountInfo == null || accountInfo.name.display_name == null || accountInfo.account_id == null) {
            throw new MediaSourceBase.IllegalResponseException();
        }

        szAccountID = accountInfo.account_id;
        owner = accountInfo.name.display_name;
    }

    public String buildDownloadUrl(String path, int size) {
        // ?size=size {w32h32, w64h64, w128h128, w640h480, w1024h768}
        String imageSize = null;
        // -1, or any size above 1024, means a full download. Otherwise the smallest bucket at
        // least as large is chosen: 200 gives w640h480 and 33 gives w64h64. Zero or other negative
        // sizes give w32h32.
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

        ArrayMap params = new ArrayMap(4);
        params.put("path", path);

        String arg;
        Uri endpointUri;
        if (imageSize != null) // Thumbnail?
        {
            params.put("format", "jpeg");
            params.put("size", imageSize);
            // The argument becomes a JSON object with path, format and size keys, written by
            // SimpleArrayMapJsonSerializer.
            arg = mGson.toJson(params);
            endpointUri = Uri.parse(DropboxAPI.CONTENT_ENDPOINT_URL + "/files/get_thumbnail");
        } else {
            arg = mGson.toJson(params);
            endpointUri = Uri.parse(DropboxAPI.CONTENT_ENDPOINT_URL + "/files/download");
        }

        // The JSON is URL-encoded into the query. The URL carries no token, so whoever fetches it
        // must send the Authorization header.
        return endpointUri.buildUpon().appendQueryParameter("arg", arg).build().toString();
    }

    public DbEntryResult enumFiles(String path, String cursor) throws IOException {
        // Without a token, this fails before any request is made.
        if (mHttpHeaders.size() == 0) throw new MediaSourceBase.InvalidTokenException();

        Response response;

        // Enumerate files and folders
        if (cursor == null) {
            ArrayMap params = new ArrayMap(4);
            params.put("path", path);
            // Asking for media info is what lets DbDbMediaInfoDeserializer fill time_taken for
            // capture dates.
            params.put("include_media_info", true);
            String json = mGson.toJson(params);
            response = MediaSourceBase.executePostWithRetry(DropboxAPI.ENDPOINT_URL + "/files/list_folder",
                RequestBody.create(CONTENT_TYPE_JSON, json), mHttpHeaders, HTTP_RETRY_ERROR_CODE);
        } else {
            ArrayMap params = new ArrayMap(4);
            // A continuation call takes only the cursor; the path is ignored.
            params.put("cursor", cursor);
            String json = mGson.toJson(params);
            response = MediaSourceBase.executePostWithRetry(DropboxAPI.ENDPOINT_URL + "/files/list_folder/continue",
                RequestBody.create(CONTENT_TYPE_JSON, json), mHttpHeaders, HTTP_RETRY_ERROR_CODE);
        }

        MediaSourceBase.checkResponse(response);
        // The returned object is the Gson mapping of the reply; the caller follows has_more and
        // cursor.
        return mGson.fromJson(response.body().charStream(), DbEntryResult.class);
    }

    public void initHttpHeaders(String accessToken) {
        // Locking keeps the clear, the token store and the add together for other code
        // synchronizing on mHttpHeaders.
        synchronized (mHttpHeaders) {
            mHttpHeaders.clear();
            mAccessToken = accessToken;
            if (accessToken != null) {
                mHttpHeaders.addHeader("Authorization", "Bearer ".concat(accessToken));
            }
        }
    }

    /**
     * As a static field, this is initialized when the class loads, before any constructor can use
     * it.
     */
    private static final MediaType CONTENT_TYPE_JSON = MediaType.parse("application/json");
    static class SimpleArrayMapJsonSerializer implements JsonSerializer<ArrayMap> {
        public static final Type TYPE = new TypeToken<ArrayMap>(){}.getType();

        private SimpleArrayMapJsonSerializer() {}

        @Override
        public JsonElement serialize(ArrayMap map, Type type, JsonSerializationContext context)
        {
            // A null map produces a null element.
            if (map == null) return null;
            final JsonObject js = new JsonObject();
            final int mapSize = map.size();
            for (int i = 0; i < mapSize; i++)
            {
                final Object key = map.keyAt(i);
                final Object value = map.valueAt(i);
                // Keys become strings through String.valueOf, and values go back through Gson, so
                // true is written as a JSON boolean rather than a string.
                js.add(String.valueOf(key), context.serialize(value));
            }
            return js;
        }
    }

    static class DbDbMediaInfoDeserializer implements JsonDeserializer<DbMediaInfo>
    {
        private DbDbMediaInfoDeserializer() {
        }

        @Override
        public DbMediaInfo deserialize(JsonElement json, Type type, JsonDeserializationContext context)  {
            // time_taken is read from inside a nested "metadata" object. When either is absent,
            // null is returned, so media_info stays null and no capture date is given.
            try {
                JsonObject obj = json.getAsJsonObject();
                if (obj.has("metadata")) {
                    JsonObject metadata = (JsonObject) obj.get("metadata");
                    if (metadata.has("time_taken")) {
                        DbMediaInfo mediaInfo = new DbMediaInfo();
                        mediaInfo.time_taken = metadata.get("time_taken").getAsString();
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
     * The 'Z' is a quoted literal, so it is matched as text, not read as a zone. The static block
     * supplies the zone from MediaBrowserApp.TIME_ZONE.
     */
    private static final SimpleDateFormat msDropboxDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    static {
        msDropboxDateFormat.setTimeZone(MediaBrowserApp.TIME_ZONE);
    }

}
