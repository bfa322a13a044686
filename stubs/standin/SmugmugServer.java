package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for SmugMug (own code, JDK only), serving a folder of real files as the SmugMug of a
 * user named after the folder: a sub-folder that holds JPEG files is an album of those images,
 * any other is a folder. The app reaches it through the setting mediabrowser.api.base, which sends
 * https://HOST/PATH to BASE/HOST/PATH. It serves the OAuth 1.0a endpoints (request token, an
 * authorize page that grants at once and redirects with the verifier, access token), the API v2
 * calls !authuser, folder/user/NICK/PATH with the Folders and FolderAlbums expansions and
 * album/KEY with the AlbumImages and ImageSizes expansions (JSON as _verbosity=1 gives it), and
 * the images on photos.smugmug.com (Th: scaled to 150 pixels, O: the original). Every OAuth and
 * API request must carry the HMAC-SHA1 signature of the consumer CONSUMER_KEY and of its token; a
 * wrong one is refused with 401.
 * Start: java stubs/standin/SmugmugServer.java FOLDER [PORT]
 */
public class SmugmugServer {
    /** The app's consumer key and secret, as its resource strings hold them */
    public static final String CONSUMER_KEY = "mediabrowser-smugmug-key", CONSUMER_SECRET = "mediabrowser-smugmug-secret";

    private final File root;
    private final HttpServer server;
    /** Secrets of the request tokens and the access tokens */
    private final Map<String, String> requests = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>();
    /** The callback of each request token, then its verifier once granted */
    private final Map<String, String> callbacks = new ConcurrentHashMap<>(), verifiers = new ConcurrentHashMap<>();

    public SmugmugServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** @return the value for mediabrowser.api.base */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SmugmugServer server = new SmugmugServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("SmugMug stand-in serving " + args[0] + ": run the app with -Dmediabrowser.api.base=" + server.base());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String token = query.get("oauth_token");
            Matcher image = Pattern.compile("/photos\\.smugmug\\.com/photos/i-(\\w+)/0/(Th|O)/.*").matcher(path);
            Matcher folder = Pattern.compile(".*/api/v2/folder/user/[^/]+(/.*)?").matcher(path);
            Matcher album = Pattern.compile(".*/api/v2/album/(\\w+)").matcher(path);
            if (image.matches()) {
                File file = find(root, image.group(1));
                if (file == null)
                    send(exchange, 404, "text/plain", "no such image");
                else
                    send(exchange, 200, "image/jpeg", image.group(2).equals("O") ? Files.readAllBytes(file.toPath()) : scaled(ImageIO.read(file), 150));
            } else if (path.endsWith("/services/oauth/1.0a/authorize")) {
                String verifier = UUID.randomUUID().toString();
                verifiers.put(token, verifier);
                exchange.getResponseHeaders().add("Location", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
                send(exchange, 302, null, new byte[0]);
            } else if (!signed(exchange, path.endsWith("/getRequestToken") ? "" : token == null ? null : (path.endsWith("/getAccessToken") ? requests : tokens).get(token))) {
                send(exchange, 401, "application/json", "{\"Code\": 401, \"Message\": \"oauth_problem=signature_invalid\"}");
            } else if (path.endsWith("/services/oauth/1.0a/getRequestToken")) {
                String request = UUID.randomUUID().toString();
                requests.put(request, UUID.randomUUID().toString());
                callbacks.put(request, query.get("oauth_callback"));
                send(exchange, 200, "text/plain", "oauth_callback_confirmed=true&oauth_token=" + request + "&oauth_token_secret=" + requests.get(request));
            } else if (path.endsWith("/services/oauth/1.0a/getAccessToken")) {
                if (!String.valueOf(query.get("oauth_verifier")).equals(verifiers.remove(token))) {
                    send(exchange, 401, "text/plain", "oauth_problem=verifier_invalid");
                    return;
                }
                requests.remove(token);
                String access = UUID.randomUUID().toString();
                tokens.put(access, UUID.randomUUID().toString());
                send(exchange, 200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=" + tokens.get(access));
            } else if (path.endsWith("/api/v2/!authuser")) {
                send(exchange, 200, "application/json", "{\"Response\": {\"User\": {\"Name\": " + quote(root.getName()) + ", \"NickName\": \"" + nick()
                        + "\", \"Uris\": {\"Folder\": \"/api/v2/folder/user/" + nick() + "\"}}}, \"Code\": 200, \"Message\": \"Ok\"}");
            } else if (folder.matches() && (folder.group(1) == null || new File(root, folder.group(1)).isDirectory())) {
                send(exchange, 200, "application/json", folder(folder.group(1) == null ? root : new File(root, folder.group(1))));
            } else if (album.matches() && find(root, album.group(1)) != null) {
                send(exchange, 200, "application/json", album(find(root, album.group(1))));
            } else {
                send(exchange, 404, "application/json", "{\"Code\": 404, \"Message\": \"Not Found\"}");
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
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
            images.append(images.length() == 0 ? "" : ", ").append("{\"FileName\": ").append(quote(image.getName())).append(", \"ImageKey\": \"").append(key)
                    .append("\", \"Title\": \"\", \"Caption\": \"\", \"IsVideo\": false, \"ThumbnailUrl\": \"").append(photos).append("Th/i-").append(key)
                    .append("-Th.jpg\", \"Uris\": {\"ImageSizes\": \"/api/v2/image/").append(key).append("-0!sizes\"}}");
            sizes.append(", \"/api/v2/image/").append(key).append("-0!sizes\": {\"ImageSizes\": {\"LargestImageUrl\": \"").append(photos).append("O/i-").append(key)
                    .append("-O.jpg\"}}");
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
        return children(dir, file -> file.getName().toLowerCase().matches(".*\\.jpe?g"));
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

    /**
     * @return whether the request carries the consumer key and its OAuth 1.0a HMAC-SHA1 signature
     * (RFC 5849) made with the consumer secret and the token secret (null: an unknown token)
     */
    private static boolean signed(HttpExchange exchange, String tokenSecret) throws GeneralSecurityException {
        List<String[]> params = new ArrayList<>();
        String signature = null, key = null;
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            String[] parts = pair.split("=", 2);
            String name = URLDecoder.decode(parts[0], StandardCharsets.UTF_8), value = parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
            if (name.equals("oauth_signature"))
                signature = value;
            else
                params.add(new String[]{encode(name), encode(value)});
            if (name.equals("oauth_consumer_key"))
                key = value;
        }
        params.sort((x, y) -> x[0].equals(y[0]) ? x[1].compareTo(y[1]) : x[0].compareTo(y[0]));
        StringBuilder normalized = new StringBuilder();
        for (String[] param : params)
            normalized.append(normalized.length() == 0 ? "" : "&").append(param[0]).append('=').append(param[1]);
        String url = "https:/" + exchange.getRequestURI().getRawPath(); // BASE/HOST/PATH stands for https://HOST/PATH
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(CONSUMER_SECRET) + "&" + encode(String.valueOf(tokenSecret))).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] expected = mac.doFinal(("GET&" + encode(url) + "&" + encode(normalized.toString())).getBytes(StandardCharsets.UTF_8));
        return tokenSecret != null && CONSUMER_KEY.equals(key) && Base64.getEncoder().encodeToString(expected).equals(signature);
    }

    /** @return the image scaled to fit a square of the size, as a JPEG */
    private static byte[] scaled(BufferedImage image, int size) throws IOException {
        double scale = Math.min(1, (double) size / Math.max(image.getWidth(), image.getHeight()));
        BufferedImage scaled = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)), Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
        scaled.createGraphics().drawImage(image.getScaledInstance(scaled.getWidth(), scaled.getHeight(), java.awt.Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpeg", out);
        return out.toByteArray();
    }

    /** Percent-encodes all but A-Z a-z 0-9 - . _ ~ (RFC 5849 3.6) */
    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new TreeMap<>();
        if (text != null)
            for (String pair : text.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null)
            exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
