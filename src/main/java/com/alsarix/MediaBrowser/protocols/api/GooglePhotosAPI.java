/*
 * Wraps the Google Photos Library REST API. buildUrl forms endpoint URLs, the GP classes are JSON
 * shapes filled by MediaSourceBase.gson, and searchMediaItems and fetchUserName send requests that
 * carry authHeaders. setAccessToken must run before any request, and the constructor calls it.
 * Requests go through the MediaSourceBase retry helpers with RETRY_STATUS, and each response
 * passes through checkResponse before it is parsed. Creation times share one static formatter, and
 * every use of it synchronizes on it.
 */
package com.alsarix.MediaBrowser.protocols.api;

import android.net.Uri;
import android.util.ArrayMap;

import androidx.annotation.Keep;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.core.MediaSourceBase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.parceler.m31;
import org.parceler.ow0;
import org.parceler.x21;

public final class GooglePhotosAPI {
    private static final String msApiEntryPoint = "https://photoslibrary.googleapis.com/v1";
    /**
     * Builds a URL under the Photos v1 entry point. With pageArgs the page size is fixed at 50,
     * and pageToken, when not null, selects the next page; fields is always added. For example,
     * buildUrl("mediaItems:search", f, null, true) gives
     * ".../v1/mediaItems:search?pageSize=50&fields=..." with f encoded, and the encoded path keeps
     * its colon.
     */
    public static Uri buildUrl(String object, String fields, String pageToken, boolean pageArgs)
    {
        Uri.Builder retval = Uri.parse(msApiEntryPoint)
                .buildUpon()
                .appendEncodedPath(object);
        if(pageArgs) {
            retval.appendQueryParameter("pageSize", "50");
            if(null != pageToken) {
                retval.appendQueryParameter("pageToken", pageToken);
            }
        }
        retval.appendQueryParameter("fields", fields);
        return retval.build();
    }

    @Keep
    public static class GPUser {
        public String name;
    }

    @Keep
    public static class GPMediaItemsResponse {
        public GPMediaItem[] mediaItems;
        public String nextPageToken;
    }

    @Keep
    public static class GPMediaMetaData {
        public String height;
        public String width;
        public GPPhotoMediaMetaData photo;
        public String creationTime;
    }

    @Keep
    public static class GPContributorInfo {
        public String displayName;
    }

    @Keep
    public static class GPMediaItem {
        /**
         * Starts at epoch 0 and is returned unchanged when the metadata or creationTime is
         * missing.
         */
        private Date _creationTime = new Date(0);

        /**
         * Parses again on every call instead of caching. On a parse failure the exception is
         * reported and the last stored value, which is epoch 0 at first, is returned. The shared
         * formatter holds state while parsing, so the lock is needed.
         */
        public Date getCreationTime(){
            if(mediaMetadata != null && mediaMetadata.creationTime != null)
            {
                synchronized (GooglePhotosAPI.timestampFormat) {
                    try {
                        this._creationTime = GooglePhotosAPI.timestampFormat.parse(mediaMetadata.creationTime);
                    } catch (ParseException e) {
                        MediaBrowserApp.reportException(e);
                    }
                }
            }
            return this._creationTime;
        }
        public String id;
        public String description;
        public String baseUrl;
        public String mimeType;
        public GPMediaMetaData mediaMetadata;
        public String filename;
    }

    @Keep
    public static class GPAlbum {
        public String coverPhotoBaseUrl;
        public String id;
        public String title;
        public long mediaItemsCount;

    }

    @Keep
    public static class GPAlbumsResponse {
        public GPAlbum[] albums;
        public GPAlbum[] sharedAlbums;
        public String nextPageToken;
    }

    @Keep
    public static class GPPhotoMediaMetaData {
        public String cameraMake;
        public String cameraModel;
        public String focalLength;
        public String apertureFNumber;
        public String isoEquivalent;
        public String exposureTime;

    }

    @Keep
    public static class GPSearchQuery {

        @Keep
        public enum Feature {
            FAVORITES,
        }
        @Keep
        public static class GPFeatureFilter {
            public Feature[] includedFeatures;

            public static GPSearchQuery.GPFeatureFilter createFavoriteFilter(){
                GPSearchQuery.GPFeatureFilter retval = new GPSearchQuery.GPFeatureFilter();
                retval.includedFeatures = new GPSearchQuery.Feature[] {GPSearchQuery.Feature.FAVORITES} ;
                return retval;
            }
        }
        @Keep
        public static class GPQueryFilters {
            @Keep
            public boolean includeArchivedMedia;
            @Keep
            public GPSearchQuery.GPFeatureFilter featureFilter;
        }

        public String albumId;
        public GPSearchQuery.GPQueryFilters filters;

        /**
         * Filter form: albumId stays null and filters is set. createFavoriteFilter supplies a
         * featureFilter that includes only FAVORITES.
         */
        public GPSearchQuery(boolean includeArchivedMedia, GPSearchQuery.GPFeatureFilter featureFilter)
        {
            this.filters = new GPSearchQuery.GPQueryFilters();
            this.filters.includeArchivedMedia = includeArchivedMedia;
            this.filters.featureFilter = featureFilter;
        }


        /**
         * Album form, used by searchMediaItems: filters stays null.
         */
        public GPSearchQuery(String albumId)
        {
            this.albumId = albumId;
            this.filters = null;
        }

        public x21 getRequestBody() {
            return x21.a.a(MediaSourceBase.gson.k(this), MediaBrowserApp.jsonMediaType);
        }

    }

    /**
     * The 'Z' is matched as a literal, and creationTime is always UTC, so the zone is set to UTC
     * below. Only whole-second stamps such as "2021-03-04T05:06:07Z" match. A fraction after the
     * seconds stops the parse at the '.'.
     */
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    static {
        timestampFormat.setTimeZone(MediaBrowserApp.TIME_ZONE);
    }


    /**
     * Reads the account name from the OAuth2 userinfo endpoint, using the Bearer header. Returns
     * null when the body parses to null.
     */
    public final String fetchUserName() throws MediaSourceBase.IllegalResponseException {

        try (m31 response = MediaSourceBase.executeGetWithRetry("https://www.googleapis.com/oauth2/v1/userinfo", authHeaders, RETRY_STATUS)) {
            MediaSourceBase.checkResponse(response);
            GPUser user = MediaSourceBase.gson.d(response.g.q(), GPUser.class);
            return user != null ? user.name : null;
        }
    }

    /**
     * Fetches one page of the items in albumId. Pass the previous page's nextPageToken, or null
     * for the first page. A null body throws IllegalResponseException, and a missing mediaItems
     * array becomes an empty one, so callers can loop over it without a null check.
     */
    public final GooglePhotosAPI.GPMediaItemsResponse searchMediaItems(String albumId, String nextPageToken) throws MediaSourceBase.IllegalResponseException {

        final String url = buildUrl("mediaItems:search",
            "mediaItems(id,description,baseUrl,mimeType,filename,mediaMetadata,contributorInfo(displayName)),nextPageToken",
            nextPageToken, true).toString();

        GPSearchQuery query = new GPSearchQuery(albumId);

        try (m31 response = MediaSourceBase.executePostWithRetry(url, query.getRequestBody(), authHeaders, RETRY_STATUS)) {

            MediaSourceBase.checkResponse(response);

            GPMediaItemsResponse retval = MediaSourceBase.gson.d(response.g.q(), GPMediaItemsResponse.class);
            if (null == retval)
                throw new MediaSourceBase.IllegalResponseException();
            if (null == retval.mediaItems)
                retval.mediaItems = new GPMediaItem[0];
            return retval;
        }
    }

    /**
     * Clears before adding, so only the header for the newest token remains. Other code that
     * synchronizes on authHeaders never sees it between the clear and the add.
     */
    public final void setAccessToken(String accessToken)
    {
        // fails on a null token
        accessToken.isEmpty();
        synchronized (authHeaders) {
            authHeaders.clear();
            authHeaders.b("Authorization", "Bearer " + accessToken);
        }
    }

    /**
     * Field initializers run before the constructor body, so setAccessToken in the constructor
     * finds this non-null.
     */
    public final ow0 authHeaders = new ow0();
    public final ArrayMap<String,String> headers = new ArrayMap<>();

    /**
     * The status code handed to both WithRetry calls.
     */
    private static final int RETRY_STATUS = 429;

    public GooglePhotosAPI(String accessToken) {
        this.setAccessToken(accessToken);
    }

}
