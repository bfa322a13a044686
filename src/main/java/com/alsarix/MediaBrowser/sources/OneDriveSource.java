package com.alsarix.MediaBrowser.sources;

import android.content.Context;
import android.net.Uri;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.protocols.MicrosoftOneDriveAPI;

import org.parceler.ts;
import org.parceler.ty;

import java.io.IOException;

/**
 * The files of a OneDrive, through MicrosoftOneDriveAPI (Uris onedrive:///PATH?id=ITEM), signed in
 * with OAuth 2
 */
public class OneDriveSource extends CloudSource {
    public static final Uri ROOT = Uri.parse("onedrive:///");
    private MicrosoftOneDriveAPI api;

    public OneDriveSource() {
        super("sort_onedrive");
    }

    @Override
    public String a(Context context) {
        return context.getString(R.string.microsoft_onedrive_name);
    }

    @Override
    protected String authorizeUrl() {
        return "https://login.live.com/oauth20_authorize.srf";
    }

    @Override
    protected String tokenUrl() {
        return "https://login.live.com/oauth20_token.srf";
    }

    @Override
    protected String clientId() {
        return MediaBrowserApp.getAppContext().getString(R.string.onedrive_client_id);
    }

    @Override
    public String scope() {
        return "onedrive.readonly";
    }

    @Override
    protected synchronized String connect() throws IOException {
        if (api == null)
            api = new MicrosoftOneDriveAPI(token);
        return api.owner;
    }

    @Override
    protected synchronized void disconnect() {
        api = null;
    }

    @Override
    protected void list(ty folder, String id, ts request) throws IOException {
        MicrosoftOneDriveAPI.ODItemList page = api.getChildren(api.userID, id == null ? "" : id, null);
        while (true) {
            for (MicrosoftOneDriveAPI.ODItem item : page.value) {
                long time = item.getCaptureTime();
                add(folder, request, item.folder != null, item.fileName, item.id, formatOfFileName(item.fileName), time != 0 ? time : item.getFileDate());
            }
            if (page.nextPageUrl == null)
                break;
            page = api.getChildren(page.nextPageUrl);
        }
    }

    @Override
    protected String url(String id, int size) {
        return size > 0 ? api.getThumbnailUrl(api.userID, id, size) : api.getOriginalItemUrl(api.userID, id, null);
    }
}
