package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for Flickr (own code, JDK only), serving a folder of real files as the Flickr of a user
 * named after the folder: each sub-folder is one of the user's photosets and a group pool of the
 * same name, its JPEG files its photos. The app reaches it through the setting
 * mediabrowser.api.base, which sends https://HOST/PATH to BASE/HOST/PATH. It serves the OAuth 1.0a
 * endpoints (request token, an authorize page that grants at once and redirects with the
 * verifier, access token), the REST methods flickr.auth.oauth.checkToken, photosets.getList,
 * photosets.getPhotos and groups.pools.getPhotos (at most PAGE_SIZE photos a page), groups.search,
 * groups.getInfo and photos.getSizes, and the photos' files on farmN.staticflickr.com (scaled to
 * the size suffix, or the original). Every OAuth and REST request must carry the HMAC-SHA1
 * signature of the consumer CONSUMER_KEY and of its token; a wrong one is refused with 401.
 * The serving of the files, the OAuth endpoints and the signature check are OAuth1Server's.
 * Start: mvn -q compile && mvn -q exec:java -Dexec.mainClass=standin.FlickrServer -Dexec.args="FOLDER [PORT]"
 */
public class FlickrServer extends OAuth1Server {
    /** The app's consumer key and secret, as its resource strings hold them */
    public static final String CONSUMER_KEY = "mediabrowser-flickr-key", CONSUMER_SECRET = "mediabrowser-flickr-secret";
    /** Most photos on a page: small, so that paging runs */
    public static final int PAGE_SIZE = 2;
    /** The size suffixes of the photos' files, and their longest sides */
    private static final String SIZES = "qnzb";
    private static final int[] EDGES = {150, 320, 640, 1024};

    public FlickrServer(File root, int port) throws IOException {
        super(root, port, CONSUMER_KEY, CONSUMER_SECRET, "/services/oauth/", "request_token", "access_token", "text/plain", "oauth_problem=signature_invalid",
                Pattern.compile("/farm\\d+\\.staticflickr\\.com/\\d+/(\\d+)_\\w+_(\\w)\\.jpg"), "no such photo");
    }

    public static void main(String[] args) throws IOException {
        start(args, "Flickr", FlickrServer::new);
    }

    @Override
    protected int edge(String size) {
        return size.equals("o") ? 0 : EDGES[SIZES.indexOf(size)];
    }

    @Override
    protected void serve(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (path.endsWith("/services/rest"))
            send(exchange, 200, "application/json", rest(query));
        else
            send(exchange, 404, "text/plain", "no such endpoint: " + path);
    }

    @Override
    protected String granted(String fields) {
        return "fullname=" + encode(root.getName()) + "&" + fields + "&user_nsid=" + encode(nsid()) + "&username=" + encode(username());
    }

    /** @return the answer of a REST method */
    private String rest(Map<String, String> query) throws IOException {
        String method = query.get("method");
        File[] sets = sets();
        switch (method) {
            case "flickr.auth.oauth.checkToken":
                return "{\"oauth\": {\"perms\": {\"_content\": \"read\"}, \"user\": {\"nsid\": " + quote(nsid()) + ", \"username\": " + quote(username())
                        + ", \"fullname\": " + quote(root.getName()) + "}}, \"stat\": \"ok\"}";
            case "flickr.photosets.getList": {
                StringBuilder json = new StringBuilder("{\"photosets\": {\"page\": 1, \"pages\": 1, \"photoset\": [");
                for (int i = 0; i < sets.length; i++)
                    json.append(i > 0 ? ", " : "").append("{\"id\": \"").append(id(sets[i])).append("\", \"title\": {\"_content\": ").append(quote(sets[i].getName()))
                            .append("}, \"description\": {\"_content\": \"\"}, \"photos\": ").append(photos(sets[i]).length).append(", \"videos\": 0}");
                return json.append("]}, \"stat\": \"ok\"}").toString();
            }
            case "flickr.photosets.getPhotos":
            case "flickr.groups.pools.getPhotos": {
                boolean set = method.startsWith("flickr.photosets");
                File dir = find(sets, set ? query.get("photoset_id") : query.get("group_id").substring(1));
                if (dir == null)
                    return "{\"stat\": \"fail\", \"code\": 1, \"message\": \"not found\"}";
                return "{\"" + (set ? "photoset" : "photos") + "\": {" + (set ? "\"id\": \"" + id(dir) + "\", \"title\": " + quote(dir.getName()) + ", \"owner\": " + quote(nsid()) + ", " : "")
                        + page(photos(dir), Integer.parseInt(query.get("page")), Math.min(PAGE_SIZE, Integer.parseInt(query.get("per_page")))) + "}, \"stat\": \"ok\"}";
            }
            case "flickr.groups.search": {
                StringBuilder json = new StringBuilder("{\"groups\": {\"page\": 1, \"pages\": 1, \"group\": [");
                for (File dir : sets)
                    if (dir.getName().toLowerCase().contains(query.get("text").toLowerCase()))
                        json.append(json.charAt(json.length() - 1) == '[' ? "" : ", ").append("{\"nsid\": \"G").append(id(dir)).append("\", \"name\": ").append(quote(dir.getName())).append('}');
                return json.append("]}, \"stat\": \"ok\"}").toString();
            }
            case "flickr.groups.getInfo": {
                File dir = find(sets, query.get("group_id").substring(1));
                return dir == null ? "{\"stat\": \"fail\", \"code\": 1, \"message\": \"Group not found\"}"
                        : "{\"group\": {\"id\": " + quote(query.get("group_id")) + ", \"name\": {\"_content\": " + quote(dir.getName()) + "}}, \"stat\": \"ok\"}";
            }
            case "flickr.photos.getSizes": {
                File photo = file(query.get("photo_id"));
                if (photo == null)
                    return "{\"stat\": \"fail\", \"code\": 1, \"message\": \"Photo not found\"}";
                BufferedImage image = ImageIO.read(photo);
                int longest = Math.max(image.getWidth(), image.getHeight());
                StringBuilder json = new StringBuilder("{\"sizes\": {\"size\": [");
                for (int i = 0; i < EDGES.length && EDGES[i] < longest; i++)
                    json.append(size(photo, SIZES.substring(i, i + 1), image.getWidth() * EDGES[i] / longest, image.getHeight() * EDGES[i] / longest)).append(", ");
                return json.append(size(photo, "o", image.getWidth(), image.getHeight())).append("]}, \"stat\": \"ok\"}").toString();
            }
            default:
                return "{\"stat\": \"fail\", \"code\": 112, \"message\": \"Method \\\"" + method + "\\\" not found\"}";
        }
    }

    /** @return a page of photos in the JSON of Flickr's photo lists */
    private String page(File[] photos, int page, int perPage) {
        StringBuilder json = new StringBuilder("\"page\": " + page + ", \"pages\": " + Math.max(1, (photos.length + perPage - 1) / perPage)
                + ", \"perpage\": " + perPage + ", \"total\": " + photos.length + ", \"photo\": [");
        SimpleDateFormat taken = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int i = (page - 1) * perPage; i < Math.min(photos.length, page * perPage); i++)
            json.append(i > (page - 1) * perPage ? ", " : "").append("{\"id\": \"").append(id(photos[i])).append("\", \"secret\": \"").append(secret(photos[i]))
                    .append("\", \"server\": \"1\", \"farm\": 1, \"title\": ").append(quote(photos[i].getName().replaceFirst("\\.[^.]*$", "")))
                    .append(", \"media\": \"photo\", \"ownername\": ").append(quote(root.getName())).append(", \"datetaken\": \"")
                    .append(taken.format(new Date(photos[i].lastModified()))).append("\", \"description\": {\"_content\": \"\"}}");
        return json.append(']').toString();
    }

    private String size(File photo, String suffix, int width, int height) {
        return "{\"label\": \"" + (suffix.equals("o") ? "Original" : suffix) + "\", \"width\": " + width + ", \"height\": " + height
                + ", \"source\": \"https://farm1.staticflickr.com/1/" + id(photo) + "_" + secret(photo) + "_" + suffix + ".jpg\", \"media\": \"photo\"}";
    }

    private File[] sets() {
        File[] sets = root.listFiles(File::isDirectory);
        Arrays.sort(sets);
        return sets;
    }

    private static File[] photos(File set) {
        File[] photos = set.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.jpe?g"));
        Arrays.sort(photos);
        return photos;
    }

    @Override
    protected File file(String id) {
        for (File set : sets())
            for (File photo : photos(set))
                if (id(photo).equals(id))
                    return photo;
        return null;
    }

    private static File find(File[] dirs, String id) {
        for (File dir : dirs)
            if (id(dir).equals(id))
                return dir;
        return null;
    }

    /** @return the numeric id of a set or a photo, made of its path */
    private static String id(File file) {
        return String.valueOf(file.getAbsolutePath().hashCode() & 0x7FFFFFFF);
    }

    private static String secret(File file) {
        return Integer.toHexString(file.getName().hashCode());
    }

    private String nsid() {
        return (root.getName().hashCode() & 0x7FFFFFFF) + "@N00";
    }

    private String username() {
        return root.getName().toLowerCase().replaceAll("[^a-z0-9]", "");
    }
}
