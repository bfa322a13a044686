package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for SmugMug (own code, JDK only), serving a folder of real files as the SmugMug of a
 * user named after the folder: a sub-folder that holds JPEG files is an album of those images,
 * any other is a folder. The app reaches it through the setting mediabrowser.api.base, which sends
 * https://HOST/PATH to BASE/HOST/PATH. It serves the OAuth 1.0a endpoints (request token, an
 * authorize page that grants at once and redirects with the verifier, access token), the API v2
 * calls !authuser, folder/user/NICK/PATH with the Folders and FolderAlbums expansions and
 * album/KEY with the AlbumImages, ImageSizes and LargestVideo expansions (JSON as _verbosity=1
 * gives it; an MP4 file is a video, and each Date is the file's time), and the images on
 * photos.smugmug.com (Th: scaled to 150 pixels, O: the original). Every OAuth and
 * API request must carry the HMAC-SHA1 signature of the consumer CONSUMER_KEY and of its token; a
 * wrong one is refused with 401.
 * The serving of the files, the OAuth endpoints and the signature check are OAuth1Server's.
 * Start: mvn -q compile && mvn -q exec:java -Dexec.mainClass=standin.SmugmugServer -Dexec.args="FOLDER [PORT]"
 */
public class SmugmugServer extends OAuth1Server {
    /** The app's consumer key and secret, as its resource strings hold them */
    public static final String CONSUMER_KEY = "mediabrowser-smugmug-key", CONSUMER_SECRET = "mediabrowser-smugmug-secret";

    public SmugmugServer(File root, int port) throws IOException {
        super(root, port, CONSUMER_KEY, CONSUMER_SECRET, "/services/oauth/1.0a/", "getRequestToken", "getAccessToken", "application/json",
                "{\"Code\": 401, \"Message\": \"oauth_problem=signature_invalid\"}",
                Pattern.compile("/photos\\.smugmug\\.com/photos/i-(\\w+)/0/(Th|O)/.*"), "no such image");
    }

    public static void main(String[] args) throws IOException {
        start(args, "SmugMug", SmugmugServer::new);
    }

    @Override
    protected File file(String key) {
        return find(root, key);
    }

    @Override
    protected int edge(String size) {
        return size.equals("O") ? 0 : 150;
    }

    @Override
    protected void serve(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        Matcher folder = Pattern.compile(".*/api/v2/folder/user/[^/]+(/.*)?").matcher(path);
        Matcher album = Pattern.compile(".*/api/v2/album/(\\w+)").matcher(path);
        if (path.endsWith("/api/v2/!authuser")) {
            send(exchange, 200, "application/json", "{\"Response\": {\"User\": {\"Name\": " + quote(root.getName()) + ", \"NickName\": \"" + nick()
                    + "\", \"Uris\": {\"Folder\": \"/api/v2/folder/user/" + nick() + "\"}}}, \"Code\": 200, \"Message\": \"Ok\"}");
        } else if (folder.matches() && (folder.group(1) == null || new File(root, folder.group(1)).isDirectory())) {
            send(exchange, 200, "application/json", folder(folder.group(1) == null ? root : new File(root, folder.group(1))));
        } else if (album.matches() && find(root, album.group(1)) != null) {
            send(exchange, 200, "application/json", album(find(root, album.group(1))));
        } else {
            send(exchange, 404, "application/json", "{\"Code\": 404, \"Message\": \"Not Found\"}");
        }
    }

    /** @return a folder with its folders and albums expanded */
    private String folder(File dir) {
        String uri = "/api/v2/folder/user/" + nick() + urlPath(dir);
        StringBuilder folders = new StringBuilder(), albums = new StringBuilder();
        for (File child : children(dir, File::isDirectory)) {
            if (images(child).length > 0)
                albums.append(albums.length() == 0 ? "" : ", ").append("{\"Title\": ").append(quote(child.getName())).append(", \"AlbumKey\": \"").append(key(child))
                        .append("\", \"Description\": \"\", \"Uris\": {\"AlbumImages\": \"/api/v2/album/").append(key(child)).append("!images\"}}");
            else
                folders.append(folders.length() == 0 ? "" : ", ").append("{\"Name\": ").append(quote(child.getName())).append(", \"UrlPath\": ").append(quote(urlPath(child)))
                        .append(", \"Description\": \"\"}");
        }
        return "{\"Response\": {\"Folder\": {\"Name\": " + quote(dir.getName()) + ", \"UrlPath\": " + quote(urlPath(dir)) + ", \"Uris\": {\"Folders\": \"" + uri
                + "!folders\", \"FolderAlbums\": \"" + uri + "!folderalbums\"}}}, \"Expansions\": {\"" + uri + "!folders\": {\"Folder\": [" + folders + "]}, \""
                + uri + "!folderalbums\": {\"Album\": [" + albums + "]}}, \"Code\": 200, \"Message\": \"Ok\"}";
    }

    /** @return an album with its images and their sizes expanded */
    private String album(File dir) {
        StringBuilder images = new StringBuilder(), sizes = new StringBuilder();
        for (File image : images(dir)) {
            String key = key(image), photos = "https://photos.smugmug.com/photos/i-" + key + "/0/";
            boolean video = image.getName().toLowerCase().endsWith(".mp4");
            String date = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(image.lastModified()));
            String expansion = "/api/v2/image/" + key + (video ? "-0!largestvideo" : "-0!sizes");
            images.append(images.length() == 0 ? "" : ", ").append("{\"FileName\": ").append(quote(image.getName())).append(", \"ImageKey\": \"").append(key)
                    .append("\", \"Date\": \"").append(date).append("\", \"Title\": \"\", \"Caption\": \"\", \"IsVideo\": ").append(video)
                    .append(", \"ThumbnailUrl\": \"").append(photos).append("Th/i-").append(key).append("-Th.jpg\", \"Uris\": {\"")
                    .append(video ? "LargestVideo" : "ImageSizes").append("\": \"").append(expansion).append("\"}}");
            sizes.append(", \"").append(expansion).append(video ? "\": {\"LargestVideo\": {\"Url\": \"" : "\": {\"ImageSizes\": {\"LargestImageUrl\": \"")
                    .append(photos).append("O/i-").append(key).append(video ? "-O.mp4\"}}" : "-O.jpg\"}}");
        }
        return "{\"Response\": {\"Album\": {\"Title\": " + quote(dir.getName()) + ", \"AlbumKey\": \"" + key(dir) + "\"}}, \"Expansions\": {\"/api/v2/album/"
                + key(dir) + "!images\": {\"AlbumImage\": [" + images + "]}" + sizes + "}, \"Code\": 200, \"Message\": \"Ok\"}";
    }

    private static File[] children(File dir, java.io.FileFilter filter) {
        File[] children = dir.listFiles(filter);
        Arrays.sort(children);
        return children;
    }

    private static File[] images(File dir) {
        return children(dir, file -> file.getName().toLowerCase().matches(".*\\.(jpe?g|mp4)"));
    }

    /** @return the album or image below the folder with the key, or null */
    private static File find(File dir, String key) {
        for (File child : children(dir, file -> true)) {
            File found = key(child).equals(key) ? child : child.isDirectory() ? find(child, key) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /** @return the key of an album or an image, made of its path */
    private static String key(File file) {
        return Integer.toString(file.getAbsolutePath().hashCode() & 0x7FFFFFFF, 36);
    }

    private String urlPath(File dir) {
        return dir.equals(root) ? "" : root.toPath().relativize(dir.toPath()).toString().replace(File.separatorChar, '/').replaceFirst("^", "/");
    }

    private String nick() {
        return root.getName().toLowerCase().replaceAll("[^a-z0-9]", "");
    }
}
