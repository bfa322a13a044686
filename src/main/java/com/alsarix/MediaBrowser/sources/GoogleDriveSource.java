/*
 * Lists the files of a Google Drive one page at a time through a Drive files query, and serves
 * their content or their thumbnails at a given size. As list walks the pages it keeps each file's
 * thumbnail link in a concurrent map by id. url reads that map later, so a sized thumbnail exists
 * only for ids seen in an earlier listing; any other id gets the download URL. The sign-in hook
 * disconnects and hands back an OpenID sign-in request under a fresh random key.
 */
package com.alsarix.MediaBrowser.sources;

import android.net.Uri;

import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;
import com.alsarix.MediaBrowser.core.MediaSourceBase;
import com.alsarix.MediaBrowser.core.auth.OpenIdAuthRequiredException;
import com.alsarix.MediaBrowser.protocols.api.GoogleDriveAPI;

import org.parceler.LoadRequest;
import org.parceler.MediaFolder;
import org.parceler.BackgroundTask;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;

/**
 * The files of a Google Drive, through GoogleDriveAPI (Uris gdrive:///PATH?id=FILE), signed in with
 * Google sign-in: SignInController gets the access token, which signIn keeps
 */
public class GoogleDriveSource extends CloudSource<GoogleDriveAPI> {
    public static final Uri ROOT = Uri.parse("gdrive:///");
    /**
     * A file with this mimeType becomes a folder in list; every other file becomes a media item.
     */
    private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
    /** The thumbnail links of the listed files, by id */
    private final Map<String, String> thumbnails = new ConcurrentHashMap<>();

    public GoogleDriveSource() {
        // The constructor asks for the read-only Drive scope and takes the user's display name
        // from the connected API.
        super("sort_gdrive", R.string.google_drive_name, null, null, 0, "https://www.googleapis.com/auth/drive.readonly",
                GoogleDriveAPI::new, api -> api.userDisplayName);
    }

    @Override
    protected MediaItemNotFoundException signIn(Uri uri, IOException cause) {
        // The connection is dropped before the sign-in exception is returned, and the random UUID
        // gives each sign-in request a key of its own.
        disconnect();
        return new OpenIdAuthRequiredException(this, uri, cause.getMessage(), UUID.randomUUID().toString());
    }

    /** The access token (key) of a Google sign-in (authKey in extra) is the granted key */
    @Override
    public Key signIn(BackgroundTask task, String key, Object extra, boolean store) {
        // Without the authKey in extra nothing is granted and null is returned; otherwise the
        // token becomes key a, with no secret.
        return extra == null ? null : granted(new Key(key, null), store);
    }

    @Override
    protected void list(MediaFolder folder, String id, LoadRequest request) throws IOException {
        // A null token asks for the first page, and the loop ends once a page carries no
        // nextPageToken.
        String pageToken = null;
        do {
            // "root" is Drive's name for the top folder when id is null, and trashed files are
            // left out; fields limits the answer to what the loop reads.
            android.net.Uri.Builder url = api.buildRequest("files", "'" + (id == null ? "root" : id) + "' in parents and trashed=false",
                    "nextPageToken,files(id,name,mimeType,modifiedTime,thumbnailLink,imageMediaMetadata)");
            if (pageToken != null)
                url.appendQueryParameter("pageToken", pageToken);
            GoogleDriveAPI.GDFileList page;
            // try-with-resources closes the response after parsing, even when checkResponse
            // throws.
            try (Response response = MediaSourceBase.executeGet(url.toString(), null)) {
                MediaSourceBase.checkResponse(response);
                page = gson.fromJson(response.body().charStream(), GoogleDriveAPI.GDFileList.class);
            }
            for (GoogleDriveAPI.GDFile file : page.files) {
                // Only non-null links are stored, so a link stored earlier stays when a later
                // listing lacks one.
                if (file.thumbnailLink != null)
                    thumbnails.put(file.id, file.thumbnailLink);
                // An EXIF date of 0 means none, so the file's own date is used instead.
                long time = file.getExifDate();
                add(folder, request, FOLDER_TYPE.equals(file.mimeType), file.name, file.id, formatOfMimeType(file.mimeType), time != 0 ? time : file.getFileDate());
            }
            pageToken = page.nextPageToken;
        } while (pageToken != null);
    }

    /** A thumbnail link ends in =sSIZE; without one the content serves */
    @Override
    protected String url(String id, int size) {
        String link = thumbnails.get(id);
        // For a link ending "=s220" and size 800, the suffix is stripped and "=s800" appended. A
        // link with no such suffix just gets "=s800" added. A size of 0 or less, or an id with no
        // stored link, falls back to the download URL.
        return size > 0 && link != null ? link.replaceFirst("=s\\d+$", "") + "=s" + size : GoogleDriveAPI.fileDownloadUrl(id);
    }
}
