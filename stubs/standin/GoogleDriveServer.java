package standin;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in (not the real service) for the Google Drive API v3 (www.googleapis.com/drive/v3), its
 * thumbnail links (lh3.googleusercontent.com) and Google's token endpoint (oauth2.googleapis.com,
 * where a server auth code from the sign-in is exchanged), serving a folder of real files, see
 * CloudServer: about, files listed by the query "'ID' in parents and trashed=false" and paged by
 * nextPageToken, thumbnails scaled from the images (=sSIZE) and the content (alt=media). Start: see CloudServer.main
 */
public class GoogleDriveServer extends CloudServer {
    private static final Pattern PARENT = Pattern.compile("'([^']*)' in parents");

    public GoogleDriveServer(File root, int pageSize) {
        super(root, pageSize, "accounts.google.com/o/oauth2/v2/auth", "oauth2.googleapis.com/token");
    }

    @Override
    protected void serve(Call call) throws IOException {
        Matcher parent = PARENT.matcher(call.params.getOrDefault("q", ""));
        if (call.host.equals("lh3.googleusercontent.com") && call.path.matches("/d/[^=]+=s\\d+")) {
            String[] thumbnail = call.path.substring(3).split("=s");
            File file = fileOf(thumbnail[0]);
            if (file == null)
                notFound(call);
            else
                thumbnail(call, file, Integer.parseInt(thumbnail[1]));
        } else if (call.path.equals("/drive/v3/about")) {
            json(call, Map.of("user", Map.of("displayName", accountName(), "permissionId", "user1")));
        } else if (call.path.equals("/drive/v3/files") && parent.find() && fileOf(parent.group(1)) != null) {
            list(call, fileOf(parent.group(1)), "pageToken", "files", this::file, "nextPageToken", false);
        } else if (call.path.startsWith("/drive/v3/files/") && "media".equals(call.params.get("alt"))
                && fileOf(call.path.substring(16)) != null) {
            content(call, fileOf(call.path.substring(16)));
        } else {
            notFound(call);
        }
    }

    private Map<String, Object> file(File file) {
        Map<String, Object> item = entry(file, "modifiedTime");
        item.put("trashed", false);
        if (file.isDirectory()) {
            item.put("mimeType", "application/vnd.google-apps.folder");
        } else {
            item.put("mimeType", String.valueOf(URLConnection.guessContentTypeFromName(file.getName())));
            item.put("size", file.length());
            item.put("thumbnailLink", "https://lh3.googleusercontent.com/d/" + idOf(file) + "=s220");
            if (taken(file) != null)
                item.put("imageMediaMetadata", Map.of("time", taken(file)));
        }
        return item;
    }
}
