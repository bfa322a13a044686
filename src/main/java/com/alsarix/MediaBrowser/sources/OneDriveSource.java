/*
 * Lists OneDrive folders through MicrosoftOneDriveAPI, following each next-page URL until none is
 * left. A requested size maps to a thumbnail URL; no size maps to the original item's URL. The
 * base constructor gets the OAuth 2 login and token endpoints, the client id resource and the
 * read-only scope.
 */
package com.alsarix.MediaBrowser.sources;

import android.net.Uri;

import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.protocols.MicrosoftOneDriveAPI;

import org.parceler.LoadRequest;
import org.parceler.MediaFolder;

import java.io.IOException;

/**
 * The files of a OneDrive, through MicrosoftOneDriveAPI (Uris onedrive:///PATH?id=ITEM), signed in
 * with OAuth 2
 */
public class OneDriveSource extends CloudSource<MicrosoftOneDriveAPI> {
    public static final Uri ROOT = Uri.parse("onedrive:///");

    public OneDriveSource() {
        super("sort_onedrive", R.string.microsoft_onedrive_name, "https://login.live.com/oauth20_authorize.srf",
                "https://login.live.com/oauth20_token.srf", R.string.onedrive_client_id, "onedrive.readonly",
                MicrosoftOneDriveAPI::new, api -> api.owner);
    }

    @Override
    protected void list(MediaFolder folder, String id, LoadRequest request) throws IOException {
        // A null id becomes the empty string, which asks for the root's children.
        MicrosoftOneDriveAPI.ODItemList page = api.getChildren(api.userID, id == null ? "" : id, null);
        while (true) {
            for (MicrosoftOneDriveAPI.ODItem item : page.value) {
                long time = item.getCaptureTime();
                // An item with a folder facet is a folder. The format comes from the file name,
                // and a capture time of 0 falls back to the file date.
                add(folder, request, item.folder != null, item.fileName, item.id, formatOfFileName(item.fileName), time != 0 ? time : item.getFileDate());
            }
            // A null nextPageUrl ends the loop; each later page is fetched by its full URL.
            if (page.nextPageUrl == null)
                break;
            page = api.getChildren(page.nextPageUrl);
        }
    }

    @Override
    protected String url(String id, int size) {
        // A positive size asks for a thumbnail of that size; zero or less asks for the original
        // content.
        return size > 0 ? api.getThumbnailUrl(api.userID, id, size) : api.getOriginalItemUrl(api.userID, id, null);
    }
}
