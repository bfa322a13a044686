package standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (not the real service) for the OneDrive API (api.onedrive.com/v1.0) and its sign-in
 * (login.live.com), serving a folder of real files, see CloudServer: the drive, folder listings
 * paged by @odata.nextLink, thumbnails scaled from the images (small, medium, large, c1200x1200)
 * and the content. Start: mvn -q compile exec:java
 * -Dexec.mainClass=standin.OneDriveServer -Dexec.args="FOLDER [PORT [PAGE_SIZE]]"
 */
public class OneDriveServer extends CloudServer {
    private static final Map<String, Integer> THUMBNAIL_SIZES = Map.of("small", 96, "medium", 176, "large", 800, "c1200x1200", 1200);

    public OneDriveServer(File root, int pageSize) {
        super(root, pageSize, "login.live.com/oauth20_authorize.srf", "login.live.com/oauth20_token.srf");
    }

    public static void main(String[] args) throws IOException {
        run(args, OneDriveServer::new);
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
            int start = Integer.parseInt(call.params.getOrDefault("$skiptoken", "0"));
            List<Object> items = new ArrayList<>();
            for (File child : page(file, start))
                items.add(item(child));
            Map<String, Object> list = new HashMap<>();
            list.put("value", items);
            if (hasMore(file, start))
                list.put("@odata.nextLink", call.linkWith("$skiptoken", String.valueOf(start + pageSize)));
            json(call, list);
        } else if (what.equals("thumbnails") && path.length > 9 && THUMBNAIL_SIZES.containsKey(path[8])) {
            thumbnail(call, file, THUMBNAIL_SIZES.get(path[8]));
        } else if (what.equals("content")) {
            content(call, file);
        } else {
            notFound(call);
        }
    }

    private Map<String, Object> item(File file) {
        Map<String, Object> item = new HashMap<>();
        item.put("id", idOf(file));
        item.put("name", file.getName());
        item.put("lastModifiedDateTime", iso(file.lastModified()));
        if (file.isDirectory())
            item.put("folder", Map.of("childCount", file.list().length));
        else if (taken(file) != null)
            item.put("photo", Map.of("takenDateTime", taken(file)));
        return item;
    }
}
