package standin;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (not the real service) for the Amazon Cloud Drive API (drive.amazonaws.com, its
 * metadata and content hosts) and Login with Amazon (www.amazon.com/ap/oa, api.amazon.com),
 * serving a folder of real files, see CloudServer: the account's endpoints, the user profile, the
 * root node, children paged by nextToken and startToken, and the content of a node, or with
 * viewBox=SIZE a thumbnail scaled from the image. Start: see CloudServer.main
 */
public class AmazonCloudDriveServer extends CloudServer {
    private static final String METADATA_HOST = "cdws.us-east-1.amazonaws.com", CONTENT_HOST = "content-na.drive.amazonaws.com";

    public AmazonCloudDriveServer(File root, int pageSize) {
        super(root, pageSize, "www.amazon.com/ap/oa", "api.amazon.com/auth/o2/token");
    }

    @Override
    protected void serve(Call call) throws IOException {
        String[] path = call.path.split("/");
        // metadata: /drive/v1/nodes[/ID/children]; content: /cdproxy/nodes/ID/content
        File file = path.length > 4 ? fileOf(path[path.length - 2]) : null;
        if (call.path.equals("/drive/v1/account/endpoint")) {
            json(call, Map.of("contentUrl", "https://" + CONTENT_HOST + "/cdproxy/", "metadataUrl", "https://" + METADATA_HOST + "/drive/v1/", "customerExists", true));
        } else if (call.path.equals("/user/profile")) {
            json(call, Map.of("user_id", "user1", "name", accountName(), "email", "user1@example.com"));
        } else if (call.host.equals(METADATA_HOST) && call.path.equals("/drive/v1/nodes") && "isRoot:true".equals(call.params.get("filters"))) {
            json(call, Map.of("data", List.of(node(root)), "count", 1));
        } else if (call.host.equals(METADATA_HOST) && call.path.endsWith("/children") && file != null) {
            list(call, file, "startToken", "data", this::node, "nextToken", false);
        } else if (call.host.equals(CONTENT_HOST) && call.path.endsWith("/content") && file != null) {
            if (call.params.containsKey("viewBox"))
                thumbnail(call, file, Integer.parseInt(call.params.get("viewBox")));
            else
                content(call, file);
        } else {
            notFound(call);
        }
    }

    private Map<String, Object> node(File file) {
        Map<String, Object> node = entry(file, "modifiedDate");
        node.put("kind", file.isDirectory() ? "FOLDER" : "FILE");
        node.put("status", "AVAILABLE");
        node.put("isRoot", file.equals(root));
        if (file.isFile()) {
            Map<String, Object> properties = new HashMap<>();
            properties.put("contentType", String.valueOf(URLConnection.guessContentTypeFromName(file.getName())));
            if (taken(file) != null)
                properties.put("image", Map.of("dateTimeOriginal", taken(file)));
            node.put("contentProperties", properties);
        }
        return node;
    }
}
