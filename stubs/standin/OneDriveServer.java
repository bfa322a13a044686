package standin;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Stand-in (not the real service) for the OneDrive API (api.onedrive.com/v1.0) and its sign-in
 * (login.live.com), serving a folder of real files, see CloudServer: the drive, folder listings
 * paged by @odata.nextLink, thumbnails scaled from the images (small, medium, large, c1200x1200)
 * and the content. Start: see CloudServer.main
 */
public class OneDriveServer extends CloudServer {
    private static final Map<String, Integer> THUMBNAIL_SIZES = Map.of("small", 96, "medium", 176, "large", 800, "c1200x1200", 1200);

    public OneDriveServer(File root, int pageSize) {
        super(root, pageSize, "login.live.com/oauth20_authorize.srf", "login.live.com/oauth20_token.srf");
    }

    @Override
    protected void serve(Call call) throws IOException {
        String[] path = call.path.split("/");
        // path: "", "v1.0", then drive | drive/root/children | drives/D/items/I/(children | content | thumbnails/0/SIZE/content)
        File file = path.length > 5 && path[2].equals("drives") ? fileOf(path[5]) : root;
        String what = path.length > 6 ? path[6] : path.length > 4 ? path[4] : path[path.length - 1];
        if (call.path.equals("/v1.0/drive")) {
            Map<String, Object> user = Map.of("id", "user1", "displayName", accountName());
            json(call, Map.of("id", "drive1", "owner", Map.of("user", user)));
        } else if (file == null) {
            notFound(call);
        } else if (what.equals("children")) {
            list(call, file, "$skiptoken", "value", this::item, "@odata.nextLink", true);
        } else if (what.equals("thumbnails") && path.length > 9 && THUMBNAIL_SIZES.containsKey(path[8])) {
            thumbnail(call, file, THUMBNAIL_SIZES.get(path[8]));
        } else if (what.equals("content")) {
            content(call, file);
        } else {
            notFound(call);
        }
    }

    private Map<String, Object> item(File file) {
        Map<String, Object> item = entry(file, "lastModifiedDateTime");
        if (file.isDirectory())
            item.put("folder", Map.of("childCount", file.list().length));
        else if (taken(file) != null)
            item.put("photo", Map.of("takenDateTime", taken(file)));
        return item;
    }
}
