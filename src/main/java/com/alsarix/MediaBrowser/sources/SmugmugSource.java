package com.alsarix.MediaBrowser.sources;

import android.net.Uri;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.protocols.api.SmugmugAPI;

import org.parceler.LoadRequest;
import org.parceler.MediaItem;
import org.parceler.MediaFolder;
import org.parceler.BackgroundTask;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import okhttp3.Response;

/**
 * The folders and albums on SmugMug, signed in with OAuth 1: a folder is smugmug:///URL PATH (the
 * root, smugmug:///, is named after the user), an album smugmug:///album/KEY and an image
 * smugmug:///image/KEY?thumb=URL&full=URL (SmugMug's URL names start with a capital or a digit,
 * so these never meet a folder). A folder lists its folders and albums (the folder expansions), an
 * album its images (the album expansion) with the ThumbnailUrl, the largest of the image sizes or
 * the largest video, and the Date.
 */
public class SmugmugSource extends OAuth1Source<SmugmugAPI> {
    public static final Uri ROOT = Uri.parse("smugmug:///");

    public SmugmugSource() {
        super("sort_smugmug", R.string.smugmug_name, R.string.smugmug_api_key, R.string.smugmug_api_secret, "https://api.smugmug.com/services/oauth/1.0a/getRequestToken",
                "https://api.smugmug.com/services/oauth/1.0a/authorize?Access=Full&Permissions=Read", "https://api.smugmug.com/services/oauth/1.0a/getAccessToken");
    }

    @Override
    protected SmugmugAPI connect(String token, String tokenSecret) throws IOException {
        SmugmugAPI api = new SmugmugAPI(consumerKey(), consumerSecret(), token, tokenSecret);
        api.loadUser(null);
        return api;
    }

    @Override
    protected MediaFolder list(BackgroundTask task, SmugmugAPI api, Uri uri, LoadRequest request) throws IOException {
        List<String> path = uri.getPathSegments();
        boolean album = !path.isEmpty() && path.get(0).equals("album");
        SmugmugAPI.SmugResponse answer;
        try (Response response = executeGet(album ? api.buildApiUrl("/api/v2/album/" + path.get(1), null, SmugmugAPI.albumExpansion)
                : api.buildApiUrl("/api/v2/folder/user/" + api.userNickName + (path.isEmpty() ? "" : uri.getPath()), null, SmugmugAPI.foldersExpansion), api.httpHeaders)) {
            checkResponse(response);
            answer = api.client.fromJson(response.body().charStream(), SmugmugAPI.SmugResponse.class);
        }
        if (album) {
            MediaFolder folder = new MediaFolder(this, uri, answer.getAlbum().Title, 0);
            for (SmugmugAPI.SmugImage image : answer.getImages()) {
                int format = formatOfFileName(image.FileName);
                Object full = answer.getValues().get(image.IsVideo ? image.keys.LargestVideo : image.keys.ImageSizes);
                if ((format & request.types) != 0)
                    folder.addChild(new MediaItem(this, ROOT.buildUpon().appendPath("image").appendPath(image.ImageKey).appendQueryParameter("thumb", image.ThumbnailUrl)
                            .appendQueryParameter("full", full instanceof SmugmugAPI.SmugImageSizes ? ((SmugmugAPI.SmugImageSizes) full).LargestImageUrl : (String) full).build(),
                            image.FileName, format, time(image.Date)));
            }
            return folder;
        }
        MediaFolder folder = new MediaFolder(this, uri, path.isEmpty() ? api.userName : answer.getFolder().Name, 0);
        if (answer.getChildFolders() != null)
            for (SmugmugAPI.SmugFolder child : answer.getChildFolders())
                folder.addChild(new MediaFolder(this, ROOT.buildUpon().encodedPath(child.UrlPath).build(), child.Name, 0));
        if (answer.getAlbums() != null)
            for (SmugmugAPI.SmugAlbum child : answer.getAlbums())
                folder.addChild(new MediaFolder(this, ROOT.buildUpon().appendPath("album").appendPath(child.AlbumKey).build(), child.Title, 0));
        return folder;
    }

    /** @return the time of SmugMug's date (ISO 8601 with its offset, as +01:00), or 0 */
    private static long time(String date) {
        try {
            if (date != null) // the offset without its colon, as the RFC 822 zone of every API level
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(date.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2")).getTime();
        } catch (ParseException e) {
            MediaBrowserApp.logException(e);
        }
        return 0;
    }

    /**
     * A picture up to 1024 pixels, or of any size for a video, is the thumbnail; a larger picture
     * and the content (no size) the largest image size or the video
     */
    @Override
    protected String url(SmugmugAPI api, MediaItem item, int maxSize) {
        return item.uri.getQueryParameter(maxSize > 0 && (maxSize <= 1024 || item.hasAnyType(2 | 32)) ? "thumb" : "full");
    }
}
