/*
 * Lists a Cloud Drive folder page by page and builds the content and picture addresses of its
 * nodes. Sign-in, tokens and turning rows into children are left to CloudSource, which calls list
 * and url.
 */
package com.alsarix.MediaBrowser.sources;

import android.net.Uri;

import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.protocols.api.AmazonCloudDriveAPI;

import org.parceler.LoadRequest;
import org.parceler.MediaFolder;

import java.io.IOException;

/**
 * The files of an Amazon Cloud Drive, through AmazonCloudDriveAPI (Uris amazon:///PATH?id=NODE),
 * signed in with OAuth 2 (Login with Amazon)
 */
public class AmazonCloudDriveSource extends CloudSource<AmazonCloudDriveAPI> {
    public static final Uri ROOT = Uri.parse("amazon:///");

    public AmazonCloudDriveSource() {
        // The last argument reads the account name that titles the root.
        super("sort_amazon", R.string.amazon_clouddrive_name, "https://www.amazon.com/ap/oa",
                "https://api.amazon.com/auth/o2/token", R.string.amazon_client_id, "profile clouddrive:read_all",
                AmazonCloudDriveAPI::new, api -> api.user.name);
    }

    @Override
    protected void list(MediaFolder folder, String id, LoadRequest request) throws IOException {
        if (id == null)
            id = api.listFolder(null, null).data[0].id;
        String next = null;
        // Pages repeat until the service returns no nextToken; the first request sends none.
        do {
            AmazonCloudDriveAPI.CloudFolderEnumerator page = api.listFolder(id, next);
            for (AmazonCloudDriveAPI.CloudFileFolder node : page.data) {
                long time = node.getCaptureDate();
                String type = node.contentProperties == null ? null : node.contentProperties.contentType;
                // A node is a folder only when its kind is FOLDER; its time is the capture date,
                // or the file date when that is 0.
                add(folder, request, "FOLDER".equals(node.kind), node.name, node.id, formatOfMimeType(type), time != 0 ? time : node.getFileDate());
            }
            next = page.nextToken;
        } while (next != null);
    }

    /** The content of a node, or with viewBox an image scaled to fit the size */
    @Override
    protected String url(String id, int size) {
        // For example, id N and size 320 give CONTENTURL + nodes/N/content?viewBox=320, while size
        // 0 gives the content URL with no viewBox.
        return api.endpoint.contentUrl + "nodes/" + id + "/content" + (size > 0 ? "?viewBox=" + size : "");
    }
}
