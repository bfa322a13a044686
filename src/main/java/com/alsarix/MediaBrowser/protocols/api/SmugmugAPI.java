/*
 * Wraps the SmugMug v2 API: it builds signed request URLs and turns JSON responses into Gson-bound
 * model classes. Every URL goes through signRequest, which either appends an OAuth token and signs
 * with OAuth1Signer or just appends the API key. One Gson instance, created in the constructor
 * with ExpansionDeserializer registered for the Expansions block, parses all responses. That
 * deserializer sorts expanded entries into folder, album and image arrays and a URI-keyed value
 * map, which SmugResponse exposes through null-safe getters. loadUser fetches the current or a
 * named user and stores the names on the instance.
 */
package com.alsarix.MediaBrowser.protocols.api;

import android.net.Uri;

import androidx.annotation.Keep;

import com.alsarix.MediaBrowser.core.MediaSourceBase;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import androidx.collection.ArrayMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import okhttp3.Response;
import org.parceler.OAuth1Signer;
import org.parceler.HeaderList;

public final class SmugmugAPI {
    @Keep
    public static class SmugKeys {
        public String HighlightImage;
        public String LargestVideo;
        public String ImageSizes;
    }

    @Keep
    public static class SmugImage {
        @SerializedName("Uris")
        public SmugKeys keys;
        public String Uri;
        public String Date;
        public String Title;
        public String Caption;
        public boolean IsVideo;
        public String FileName;
        public String ImageKey;
        public String ThumbnailUrl;
    }

    @Keep
    public static class SmugFolder {
        @SerializedName("Uris")
        public SmugKeys keys;
        public String Name;
        public String Description;
        public String UrlPath;
    }

    @Keep
    public static class SmugAlbum {
        @SerializedName("Uris")
        public SmugKeys keys;
        public String Description;
        public String Title;
        public String AlbumKey;
    }

    @Keep
    public static class SmugUser {
        public String NickName;
        public String Name;
    }

    @Keep
    public static class SmugImageSizes {
        public String LargestImageUrl;
        public String OriginalImageUrl;
        public String X2LargeImageUrl;
        public String X3LargeImageUrl;
        public String XLargeImageUrl;
    }

    @Keep
    public static class SmugObjects {
        public SmugAlbum Album;
        public SmugFolder Folder;
        public SmugImage Image;
        public SmugUser User;
    }

    @Keep
    public static class SmugExpansions {
        /**
         * Keyed by expansion URI, with mixed value types: a thumbnail URL String for Image
         * entries, a video URL String for LargestVideo and a SmugImageSizes object for ImageSizes,
         * so readers must cast per key.
         */
        public final ArrayMap<String, Object> values = new ArrayMap<>();
        /**
         * Set from a Folder, Album or AlbumImage entry respectively; if several entries carry the
         * same kind, the last one read replaces the earlier array.
         */
        public SmugFolder[] folders;
        public SmugAlbum[] albums;
        public SmugImage[] images;
    }

    @Keep
    public static class SmugResponse {
        public SmugObjects Response;
        public SmugExpansions Expansions;

        /**
         * Each getter returns null when its enclosing section is absent instead of throwing, so
         * callers only need to check the returned value.
         */
        public final SmugAlbum getAlbum() {
            return Response != null ? Response.Album : null;
        }

        public final SmugFolder getFolder() {
            return Response != null ? Response.Folder : null;
        }

        public final SmugImage getImage() {
            return Response != null ? Response.Image : null;
        }

        public final SmugFolder[] getChildFolders() {
            return Expansions != null ? Expansions.folders : null;
        }

        public final SmugAlbum[] getAlbums() {
            return Expansions != null ? Expansions.albums : null;
        }

        public final SmugImage[] getImages() {
            return Expansions != null ? Expansions.images : null;
        }

        public final ArrayMap<String, Object> getValues() {
            return Expansions != null ? Expansions.values : null;
        }
    }

    /**
     * Non-static so it can reuse the enclosing instance's client for the nested types; client is
     * assigned in the constructor right after registration and before any parse can run, so it is
     * set whenever this executes.
     */
    public final class ExpansionDeserializer implements JsonDeserializer<SmugExpansions> {

        @Override
        public final SmugExpansions deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            SmugExpansions result = new SmugExpansions();
            // Each top-level key is an expansion URI and each value must be a JSON object, or
            // getAsJsonObject throws. Branches are tested in order, so an entry holding both Image
            // and Folder is handled only as Image.
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                String uri = entry.getKey();
                JsonObject obj = entry.getValue().getAsJsonObject();
                if (obj.has("Image")) {
                    JsonElement image = obj.get("Image");
                    SmugImage smugImage = client.fromJson(image, SmugImage.class);
                    if (smugImage != null) {
                        result.values.put(uri, smugImage.ThumbnailUrl);
                    }
                } else if (obj.has("Folder")) {
                    JsonElement folder = obj.get("Folder");
                    result.folders = client.fromJson(folder, SmugFolder[].class);
                } else if (obj.has("Album")) {
                    JsonElement album = obj.get("Album");
                    result.albums = client.fromJson(album, SmugAlbum[].class);
                } else if (obj.has("AlbumImage")) {
                    JsonElement image = obj.get("AlbumImage");
                    result.images = client.fromJson(image, SmugImage[].class);
                } else if (obj.has("LargestVideo")) {
                    // walk the dotted path down to its last key
                    String[] keys = "LargestVideo.Url".split("\\.");
                    // For the fixed path keys is {LargestVideo, Url}, so last is 1 and the loop
                    // descends exactly one level into LargestVideo before Url is read as a string.
                    int last = keys.length - 1;
                    String videoUrl = null;
                    JsonObject objCurrent = obj;
                    for (int i = 0; i < last; i++) {
                        // A missing intermediate key leaves videoUrl null, so nothing is stored
                        // for this URI.
                        if (!objCurrent.has(keys[i])) {
                            objCurrent = null;
                            break;
                        }
                        objCurrent = objCurrent.get(keys[i]).getAsJsonObject();
                    }
                    if (objCurrent != null) {
                        videoUrl = objCurrent.get(keys[last]).getAsString();
                    }
                    if (videoUrl != null) {
                        result.values.put(uri, videoUrl);
                    }
                } else if (obj.has("ImageSizes")) {
                    JsonElement image = obj.get("ImageSizes");
                    SmugImageSizes smugImage = client.fromJson(image, SmugImageSizes.class);
                    if (smugImage != null) {
                        result.values.put(uri, smugImage);
                    }
                }

            }
            return result;
        }
    }

    /**
     * Expands to {"expand": {   "Folders":{"args": {"start": 1,  "count": 10000},"expand":
     * {"HighlightImage":{}}}, ...}}, with the same block for FolderAlbums: up to 10000 child
     * folders and albums from the first one, each with its highlight image embedded. buildApiUrl
     * sends such a string as the _config parameter.
     */
    public static final String foldersExpansion = String.format(
            "{\"expand\": {   \"Folders\":{%s,%s},   \"FolderAlbums\":{%s,%s}   }}",
            "\"args\": {\"start\": 1,  \"count\": 10000}", "\"expand\": {\"HighlightImage\":{}}",
            "\"args\": {\"start\": 1,  \"count\": 10000}", "\"expand\": {\"HighlightImage\":{}}");
    /**
     * Same shape for an album's images, expanding each image's ImageSizes and LargestVideo, which
     * ExpansionDeserializer turns into entries of values.
     */
    public static final String albumExpansion = String.format("{\"expand\": {   \"AlbumImages\":{%s,%s}   }}",
            "\"args\": {\"start\": 1,  \"count\": 10000}", "\"expand\": {\"ImageSizes\":{}, \"LargestVideo\":{}}");

    /**
     * A non-null oauthToken switches signRequest to OAuth 1 signing; the two-argument constructor
     * leaves both token fields null.
     */
    public String apiKey, apiSecret, oauthToken, oauthTokenSecret;
    public Gson client;
    /**
     * Sent with each loadUser request to ask for a JSON body.
     */
    public final HeaderList httpHeaders = new HeaderList();
    public String userNickName, userName;

    public SmugmugAPI(String apiKey, String apiSecret) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        httpHeaders.addHeader("Accept", "application/json");
        GsonBuilder mapperBuilder = new GsonBuilder();
        mapperBuilder.registerTypeAdapter(SmugExpansions.class, new ExpansionDeserializer());
        client = mapperBuilder.create();
    }

    /**
     * Rejects a null or empty token or token secret with InvalidTokenException, so an instance
     * built here always starts in OAuth mode.
     */
    public SmugmugAPI(String apiKey, String apiSecret, String oauthToken, String oauthTokenSecret) throws MediaSourceBase.InvalidTokenException {
        this(apiKey, apiSecret);
        if (oauthToken != null && !oauthToken.isEmpty() && oauthTokenSecret != null && !oauthTokenSecret.isEmpty()) {
            this.oauthToken = oauthToken;
            this.oauthTokenSecret = oauthTokenSecret;
        } else {
            throw new MediaSourceBase.InvalidTokenException();
        }
    }

    /**
     * Mutates the given builder by appending a query parameter, so a builder signed twice would
     * carry the credential twice.
     */
    public final String signRequest(Uri.Builder builder) {
        // In OAuth mode, oauth_token is appended before OAuth1Signer.sign is called, so the builder it
        // receives already carries it. Without a token, only APIKey is added and the URL is
        // returned as built.
        if (oauthToken != null) {
            builder.appendQueryParameter("oauth_token", oauthToken);
            return OAuth1Signer.sign(builder, apiKey, apiSecret, oauthTokenSecret);
        } else {
            builder.appendQueryParameter("APIKey", apiKey);
            return builder.build().toString();
        }
    }

    /**
     * Keeps the link's existing path and query and appends the credential parameter through
     * signRequest.
     */
    public final String signUrl(String link) {
        Uri.Builder builder = Uri.parse(link).buildUpon();
        return signRequest(builder);
    }

    public final String buildApiUrl(String link, String methodName, String configs) {
        Uri.Builder builder = Uri.parse("https://api.smugmug.com?_verbosity=1").buildUpon();
        builder.path(link);
        if (methodName != null && !methodName.isEmpty()) {
            // appendEncodedPath takes methodName as already encoded, so any escaping is the
            // caller's job; configs, by contrast, is encoded by the builder.
            builder.appendEncodedPath(methodName);
        }
        if (configs != null) {
            builder.appendQueryParameter("_config", configs);
        }
        return signRequest(builder);
    }

    public final void loadUser(String nick) throws IOException {
        // A null nick asks for the signed-in user through the !authuser endpoint; otherwise the
        // named user's record is requested.
        String url = nick != null ? "/api/v2/user/" + nick : "/api/v2/!authuser";
        String api = buildApiUrl(url, null, null);
        // try-with-resources closes the OkHttp response and its body stream once parsing is done;
        // the status is checked before the body is read.
        try (Response singleCallResponse = MediaSourceBase.executeGet(api, httpHeaders)) {
            MediaSourceBase.checkResponse(singleCallResponse);
            SmugResponse result = client.fromJson(singleCallResponse.body().charStream(), SmugResponse.class);

            // A body without a User object is reported as InvalidTokenException, and userName and
            // userNickName keep their earlier values.
            if (result != null && result.Response != null && result.Response.User != null) {
                userName = result.Response.User.Name;
                userNickName = result.Response.User.NickName;
            } else {
                throw new MediaSourceBase.InvalidTokenException();
            }
        }
    }
}
