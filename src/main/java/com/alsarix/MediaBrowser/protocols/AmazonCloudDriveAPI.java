/*
 * Wraps a cloud drive REST service. The constructor stores the access token as a bearer
 * Authorization entry. It then requests the account endpoint and the user profile, and throws
 * IllegalResponseException when either reply lacks required fields. getNode and listFolder build
 * URLs under the returned metadataUrl and send them with the same header set. They map each reply
 * into the nested model classes. Those classes parse their date strings through one shared
 * formatter that is locked per call.
 */
package com.alsarix.MediaBrowser.protocols;

import android.net.Uri;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.core.MediaSourceBase;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.parceler.dgh;
import org.parceler.tz;
import org.parceler.ua;
import org.parceler.ye;

/**
 * Simple wrapper methods around the Cloud Drive REST API calls.
 */
public final class AmazonCloudDriveAPI {
    // Cloud Drive Object JSON partial mapping

    /** The service endpoints to make REST API calls. */
    public static class CloudEndpoint {
        public boolean customerExists;
        /**
         * Base URL for every nodes request; contentUrl is exposed only through getContentUri.
         */
        public String metadataUrl;
        public String contentUrl;
    }

    /** All the information for a single file or folder */
    public static class CloudFileFolder {
        public String id;
        public String description;
        public String name;

        public String kind;
        public String[] labels;
        public long version;
        public String status;
        public String modifiedDate;
        public boolean isShared;
        public boolean isRoot;
        public boolean restricted;
        public String tempLink;

        public CloudFileFolder[] assets;

        public CloudContentProperties contentProperties;

        /** Helper method for getting the value from the modifiedDate data string */
        public long getFileDate() {
            if (modifiedDate != null)
                try {
                    // SimpleDateFormat is not thread-safe, so every parse locks the single shared
                    // instance. parse(String) ignores trailing text after the seconds, such as
                    // fractions or a zone letter.
                    synchronized (dateFormat) {
                        Date date = dateFormat.parse(modifiedDate);
                        if (date != null)
                            return date.getTime();
                    }
                }
                catch (ParseException e) {
                    MediaBrowserApp.logException(e);
                }

            // A missing or unparsable date yields 0 rather than an exception.
            return 0;
        }

        /** Helper method for getting the value from the CloudImageAsset data string */
        public long getCaptureDate() {
            try {
                // Only image metadata carries a capture date; video assets always give 0 here.
                if (contentProperties != null && contentProperties.image != null && contentProperties.image.dateTimeOriginal != null) {
                    synchronized (dateFormat) {
                        Date date = dateFormat.parse(contentProperties.image.dateTimeOriginal);
                        if (date != null)
                            return date.getTime();
                    }
                }
            }
            catch (ParseException e) {
                MediaBrowserApp.logException(e);
            }

            return 0;
        }
    }

    /**
     * An enumeration of the contents of a folder.
     */
    public static class CloudFolderEnumerator {
        public CloudFileFolder[] data;
        public int count;
        /**
         * Passed back to listFolder as startToken to fetch the next page.
         */
        public String nextToken;
    }

    public static class CloudUser {
        public String user_id;
        public String name;
        public String email;
    }

    public static class CloudContentProperties {
        public String contentType;
        public CloudImageAsset image;
        public CloudVideoAsset video;
    }

    public static class CloudImageAsset {
        public int height;
        public int width;
        public String exposureTime;
        public String exposureProgram;
        public String dateTimeOriginal;
        public String flash;
        public String apertureValue;
        public String focalLength;
        public String exposureMode;
        public String meteringMode;
        public String iso;
        public String model;
        public String make;
    }

    public static class CloudVideoAsset {
        public int height;
        public int width;
        public String model;
        public String make;
    }

    public static class AuthFinish {
        public String access_token;
        public String refresh_token;
        public String token_type;
        public int expires_in;
    }

    /**
     * No time zone is set, so times are read in the device's default zone.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    private CloudEndpoint endpoint;
    private final String tag = getClass().getSimpleName();
    /**
     * An empty header set is the signal that no token is available; setAccessToken(null) leaves it
     * empty.
     */
    public final ye httpHeaders = new ye();
    public CloudUser user;

    public final Uri getContentUri() {
        return Uri.parse(endpoint.contentUrl);
    }

    /**
     * Gets a single node by it's ID.
     */
    public final CloudFileFolder getNode(String id) throws IOException {
        // The check fails fast without a network call when no token has been set.
        if (httpHeaders.size() == 0)
            throw new MediaSourceBase.InvalidTokenException();

        // Builds metadataUrl/nodes/{id}?asset=ALL so asset entries are included.
        Uri endpointUri = Uri.parse(endpoint.metadataUrl).buildUpon()
            .appendPath("nodes").appendPath(id)
            .appendQueryParameter("asset", "ALL").build();

        dgh response = tz.b(endpointUri.toString(), httpHeaders);
        ua.a(response);
        return tz.i.a(response.g.f(), CloudFileFolder.class);
    }

    /**
     * Lists the contents of a folder.
     */
    public final CloudFolderEnumerator listFolder(String folderID, String startToken) throws IOException {
        if (httpHeaders.size() == 0) throw new MediaSourceBase.InvalidTokenException();

        Uri.Builder endpointUri = Uri.parse(endpoint.metadataUrl).buildUpon().appendPath("nodes");
        // Empty or null lists the root through a filter, "photos" lists every node of kind FILE,
        // and any other ID lists that node's children. For example, "abc" gives
        // nodes/abc/children?asset=ALL.
        if (folderID == null || folderID.isEmpty())
            endpointUri.appendQueryParameter("filters", "isRoot:true");
        else if (folderID.equals("photos"))
            endpointUri.appendQueryParameter("filters", "kind:FILE");
        else
            endpointUri.appendPath(folderID).appendPath("children");

        endpointUri.appendQueryParameter("asset", "ALL");
        // A blank token starts from the first page.
        if (startToken != null && !startToken.isEmpty())
            endpointUri.appendQueryParameter("startToken", startToken);

        dgh response = tz.b(endpointUri.build().toString(), httpHeaders);

        ua.a(response);
        return tz.i.a(response.g.f(), CloudFolderEnumerator.class);
    }

    public AmazonCloudDriveAPI(String accessToken) throws IOException
    {
        if (accessToken == null || accessToken.isEmpty())
            throw new MediaSourceBase.InvalidTokenException();

        // The header must be set before the first request below.
        setAccessToken(accessToken);

        // {"customerExists":false,"contentUrl":"https://content-na.drive.amazonaws.com/cdproxy/","metadataUrl":"https://cdws.us-east-1.amazonaws.com/drive/v1/"}
        dgh response = tz.b("https://drive.amazonaws.com/drive/v1/account/endpoint", httpHeaders);
        ua.a(response);

        endpoint = tz.i.a(response.g.f(), CloudEndpoint.class);
        // The endpoint is assigned before this check, so a bad reply makes the constructor throw
        // instead of leaving a half-built object.
        if (endpoint == null || endpoint.contentUrl == null || endpoint.metadataUrl == null)
            throw new MediaSourceBase.IllegalResponseException();

        response = tz.b("https://api.amazon.com/user/profile", httpHeaders);
        ua.a(response);
        user = tz.i.a(response.g.f(), CloudUser.class);
        if (user == null || user.name == null || user.user_id == null)
            throw new MediaSourceBase.IllegalResponseException();
    }

    public final void setAccessToken(String accessToken) {
        // Locking makes the clear and the add appear as one change to other code that synchronizes
        // on httpHeaders.
        synchronized (httpHeaders) {
            httpHeaders.clear();
            if (accessToken != null)
                httpHeaders.a("Authorization", "Bearer ".concat(accessToken));
        }
    }
}
