/*
 * Talks to the OneDrive REST API. The constructor checks the token, builds a per-instance gson
 * with the thumbnail-set deserializer and the OData naming strategy, and then fetches the drive to
 * learn driveId and ownerName. URLs come from buildUrl, which carries the token as an access_token
 * query parameter, so the requests here pass null headers. The OD classes are JSON shapes. Their
 * date getters share one static formatter under its lock and return 0 when a date is absent or
 * cannot be parsed.
 */
package com.alsarix.MediaBrowser.protocols.api;

import android.net.Uri;

import androidx.annotation.Keep;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.core.MediaSourceBase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.parceler.bh0;
import org.parceler.fh0;
import org.parceler.g81;
import org.parceler.l90;
import org.parceler.m31;
import org.parceler.m90;
import org.parceler.ow0;
import org.parceler.rk1;
import org.parceler.yg0;
import org.parceler.zg0;

public final class MicrosoftOneDriveAPI {
    private static final String msApiEntryPoint = "https://api.onedrive.com/v1.0";

    public final String buildUrl(String object, String query)
    {
        Uri.Builder retval = Uri.parse(msApiEntryPoint)
                .buildUpon()
                .appendEncodedPath(object);
        if(null != query)
            retval.encodedQuery(query);
                if(null != accessToken) retval.appendQueryParameter("access_token", accessToken);
        return retval.toString();
    }

    @Keep
    public static class ODOwner {
        public ODIdentity user;
    }

    @Keep
    public static class ODDrive {
        public String id;
        public ODIdentitySet owner;
    }

    @Keep
    public static class ODIdentity {
        public String id;
        public String displayName;
    }

    @Keep
    public static class ODIdentitySet {
        public ODIdentity user;
    }

    @Keep
    public static class ODParentReference {
        public String driveId;
    }

    @Keep
    public static class ODShared {
        public ODOwner owner;
    }

    @Keep
    public static class ODRemoteItem  {
        public String id;
        public ODParentReference parentReference;
        public ODShared shared;
        public ODFolder folder;
    }

    @Keep
    public static class ODItem {
        /**
         * Parses lastModifiedDateTime with the shared formatter, under its lock. Returns 0 when
         * the field is null or cannot be parsed, and reports the failure. Parsing stops after the
         * seconds, so a trailing fraction or 'Z' is ignored.
         */
        public long getFileDate(){
            if(null != lastModifiedDateTime)
            {
                try{
                    synchronized (MicrosoftOneDriveAPI.timestampFormat) {
                        Date date = MicrosoftOneDriveAPI.timestampFormat.parse(lastModifiedDateTime);

                        if (null != date) return date.getTime();
                    }
                }
                catch (ParseException ex)
                {
                    MediaBrowserApp.reportException(ex);
                }
            }
            return 0;
        }
        /**
         * Delegates to photo; an item with no photo metadata gives 0.
         */
        public long getCaptureTime() {
            return photo != null ? photo.getCaptureTime() : 0;
        }
        public String id;
        @g81("name")
        public String fileName;
        public String description;
        @g81("@content.downloadUrl")
        public String url;
        public String lastModifiedDateTime;

        public ODRemoteItem remoteItem;
        public ODShared shared;
        public ODFolder folder;
        public ODSpecialFolder specialFolder;
        public ODPhoto photo;
        public ODVideo video;
        public ODAudio audio;

        public List<ODThumbnailSet> thumbnails;
    }

    @Keep
    public static class ODItemWithChildren extends ODItem {
        public List<ODItem> children;
    }

    @Keep
    public static class ODFolder {
        public int childCount;
        public String thumbUrl;
    }

    @Keep
    public static class ODSpecialFolder {
        public String name;
    }

    @Keep
    public static class ODPhoto {
        public String cameraMake;
        public String cameraModel;
        public String takenDateTime;
        public double exposureDenominator;
        public double exposureNumerator;
        public String fNumber;
        public String focalLength;

        /**
         * Follows the same rules as getFileDate, applied to takenDateTime.
         */
        public long getCaptureTime() {
            if(takenDateTime != null) try {
                synchronized (MicrosoftOneDriveAPI.timestampFormat) {
                    Date date = MicrosoftOneDriveAPI.timestampFormat.parse(takenDateTime);
                    if (null != date) return date.getTime();
                }
            } catch (ParseException e) {
                MediaBrowserApp.reportException(e);
            }

            return 0;
        }
    }

    @Keep
    public static class ODVideo {
    }

    @Keep
    public static class ODAudio {
    }

    @Keep
    public static class ODItemList {
        public String nextPageUrl;
        public List<ODItem> value;
    }

    @Keep
    public static class ODThumbnail {
        public String url;
        public int width, height;
    }

    @Keep
    public static class ODThumbnailSet extends ArrayList<ODThumbnail> {
        public int id;
    }

    @Keep
    public static class ODAuthFinish {
        public String token_type;
        public String access_token;
        public String refresh_token;
        public int expires_in;
    }

    /**
     * Fetches one page from a full URL, such as one from buildUrl or a previous page's
     * nextPageUrl. It parses with this instance's gson, so nextPageUrl is filled from the OData
     * next link.
     */
    public final ODItemList fetchItemList(String url) throws MediaSourceBase.IllegalResponseException, MediaSourceBase.InvalidTokenException {

        try (m31 response = MediaSourceBase.executeGet(url, null)) {

            MediaSourceBase.checkResponse(response);

            return gson.d(response.g.q(), ODItemList.class);
        }
    }

    public final String buildContentUrl(String driveId, String id, String query)
    {
        return buildUrl(String.format("drives/%s/items/%s/content", driveId, id), query);
    }

    /**
     * Chooses a named size from the container width: under 96 gives small, under 176 gives medium,
     * under 800 gives large, and anything else gives c1200x1200. For example, width 176 fails the
     * test "< 176" and passes "< 800", so the path ends in thumbnails/0/large/content.
     */
    public final String thumbnailUrl(int containerWidth, String driveId, String id)
    {
        String thumbSize;
        if(containerWidth < 96)
            thumbSize = "small";
        else if(containerWidth < 176)
            thumbSize = "medium";
        else if(containerWidth < 800)
            thumbSize = "large";
        else
            thumbSize = "c1200x1200";

        return buildUrl(String.format("drives/%s/items/%s/thumbnails/0/%s/content", driveId, id, thumbSize), null);
    }

    /**
     * The pattern has no zone suffix, so parsing stops after the seconds. The zone comes from
     * MediaBrowserApp.timeZone.
     */
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    static {
        timestampFormat.setTimeZone(MediaBrowserApp.timeZone);
    }

    public String driveId;
    public String ownerName;

    public final l90 gson;

    /**
     * A null or empty token is rejected before any request. The token must be set first because
     * buildUrl reads it, and gson must be built first because the drive response is parsed with
     * it. The response must carry a drive id and an owner user, but displayName may still be null,
     * which leaves ownerName null.
     */
    public MicrosoftOneDriveAPI(String accessToken) throws MediaSourceBase.IllegalResponseException, MediaSourceBase.InvalidTokenException {
        if(null == accessToken || accessToken.isEmpty())
            throw new MediaSourceBase.InvalidTokenException();

        this.setAccessToken(accessToken);

        m90 gsonBuilder = new m90();

        // ODThumbnailSet is the only listed type. Its JSON is read as an object whose entries
        // become list elements, so it cannot be mapped like a plain list.
        for(Class<?> type : new Class[]{
                ODThumbnailSet.class
        })
            gsonBuilder.b(new ThumbnailSetDeserializer(), type);

        gsonBuilder.c = new ODataFieldNamingStrategy();
        this.gson = gsonBuilder.a();

        try (m31 response = MediaSourceBase.executeGet(buildUrl("drive", null), null)) {

            MediaSourceBase.checkResponse(response);

            // Initial fetch, get user name and drive data item
            ODDrive drive = gson.d(response.g.q(), ODDrive.class);
            if(null == drive || null == drive.owner || null == drive.owner.user || null == drive.id)
                throw new MediaSourceBase.IllegalResponseException();

            driveId = drive.id;
            ownerName = drive.owner.user.displayName;
        }
    }
    /**
     * headers doubles as the lock. Clearing first means a null token leaves no Authorization entry
     * while accessToken becomes null.
     */
    public final void setAccessToken(String accessToken) {
        synchronized (headers) {
            this.headers.clear();
            this.accessToken = accessToken;
            if(null != accessToken) {
                headers.b("Authorization", "Bearer " + accessToken);
            }
        }
    }
    public String accessToken;

    public final ow0 headers = new ow0();

    /**
     * An inner class, so it can use the outer instance's gson for each thumbnail. Every key other
     * than "id" adds one element, and a null value adds a null element. For example,
     * {"id":0,"small":{...},"large":{...}} gives a set with id 0 and two thumbnails.
     */
    public final class ThumbnailSetDeserializer implements yg0<ODThumbnailSet> {
        @Override
        public final ODThumbnailSet b(zg0 json, rk1.a context) {
            ODThumbnailSet retval = new ODThumbnailSet();
            bh0 object = json.e();
            if(object.q("id"))
                retval.id = object.o("id").c();
            for(Map.Entry<String, zg0> entry : object.a.entrySet()){
                // the set's id is not a thumbnail
                if(entry.getKey().equals("id"))
                    continue;
                zg0 value = entry.getValue();
                retval.add(null == value ? null : (ODThumbnail) gson.c(new fh0(value), ODThumbnail.class));
            }
            return retval;
        }
    }
}
