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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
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
 * Start: java stubs/standin/FlickrServer.java FOLDER [PORT]
 */
public class FlickrServer {
    /** The app's consumer key and secret, as its resource strings hold them */
    public static final String CONSUMER_KEY = "mediabrowser-flickr-key", CONSUMER_SECRET = "mediabrowser-flickr-secret";
    /** Most photos on a page: small, so that paging runs */
    public static final int PAGE_SIZE = 2;
    /** The size suffixes of the photos' files, and their longest sides */
    private static final String SIZES = "qnzb";
    private static final int[] EDGES = {150, 320, 640, 1024};

    private final File root;
    private final HttpServer server;
    /** Secrets of the request tokens and the access tokens */
    private final Map<String, String> requests = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>();
    /** The callback of each request token, then its verifier once granted */
    private final Map<String, String> callbacks = new ConcurrentHashMap<>(), verifiers = new ConcurrentHashMap<>();

    public FlickrServer(File root, int port) throws IOException {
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
        FlickrServer server = new FlickrServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Flickr stand-in serving " + args[0] + ": run the app with -Dmediabrowser.api.base=" + server.base());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String token = query.get("oauth_token");
            Matcher file = Pattern.compile("/farm\\d+\\.staticflickr\\.com/\\d+/(\\d+)_\\w+_(\\w)\\.jpg").matcher(path);
            if (file.matches()) {
                File photo = photo(file.group(1));
                if (photo == null)
                    send(exchange, 404, "text/plain", "no such photo");
                else
                    send(exchange, 200, "image/jpeg", file.group(2).equals("o") ? Files.readAllBytes(photo.toPath()) : scaled(ImageIO.read(photo), EDGES[SIZES.indexOf(file.group(2))]));
            } else if (path.endsWith("/services/oauth/authorize")) {
                String verifier = UUID.randomUUID().toString();
                verifiers.put(token, verifier);
                exchange.getResponseHeaders().add("Location", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
                send(exchange, 302, null, new byte[0]);
            } else if (!signed(exchange, path.endsWith("/request_token") ? "" : token == null ? null : (path.endsWith("/access_token") ? requests : tokens).get(token))) {
                send(exchange, 401, "text/plain", "oauth_problem=signature_invalid");
            } else if (path.endsWith("/services/oauth/request_token")) {
                String request = UUID.randomUUID().toString();
                requests.put(request, UUID.randomUUID().toString());
                callbacks.put(request, query.get("oauth_callback"));
                send(exchange, 200, "text/plain", "oauth_callback_confirmed=true&oauth_token=" + request + "&oauth_token_secret=" + requests.get(request));
            } else if (path.endsWith("/services/oauth/access_token")) {
                if (!String.valueOf(query.get("oauth_verifier")).equals(verifiers.remove(token))) {
                    send(exchange, 401, "text/plain", "oauth_problem=verifier_invalid");
                    return;
                }
                requests.remove(token);
                String access = UUID.randomUUID().toString();
                tokens.put(access, UUID.randomUUID().toString());
                send(exchange, 200, "text/plain", "fullname=" + encode(root.getName()) + "&oauth_token=" + access + "&oauth_token_secret=" + tokens.get(access)
                        + "&user_nsid=" + encode(nsid()) + "&username=" + encode(username()));
            } else if (path.endsWith("/services/rest")) {
                send(exchange, 200, "application/json", rest(query));
            } else {
                send(exchange, 404, "text/plain", "no such endpoint: " + path);
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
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
                File photo = photo(query.get("photo_id"));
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

    /** @return the photo with the id, or null */
    private File photo(String id) {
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
        return tokenSecret != null && CONSUMER_KEY.equals(key)
                && Base64.getEncoder().encodeToString(expected).equals(signature);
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
