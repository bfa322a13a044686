package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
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
 * Stand-in (not the real service): the part that the OAuth 1 stand-in servers share. It serves a
 * folder of real files over HTTP on a loopback port: the service's image files (the original, or
 * scaled to a size), the OAuth 1.0a endpoints (request token, an authorize page that grants at
 * once and redirects to the callback with the verifier, access token), and its own API, refusing
 * with 401 each OAuth or API request that does not carry the HMAC-SHA1 signature of the consumer
 * and of a token that it issued. The app reaches it through the setting mediabrowser.api.base, so
 * https://HOST/PATH arrives here as /HOST/PATH.
 */
public abstract class OAuth1Server {
    protected final File root;
    private final HttpServer server;
    /** The consumer's key and secret, the path of the OAuth endpoints and the names of the token endpoints in it */
    private final String consumerKey, consumerSecret, oauthPath, requestToken, accessToken;
    /** The type and body of the answer to a wrong signature, and the answer when there is no file with an id */
    private final String refusalType, refusal, missing;
    /** The paths of the service's files: group 1 a file's id, group 2 its size */
    private final Pattern files;
    /** Secrets of the request tokens and the access tokens */
    private final Map<String, String> requests = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>();
    /** The callback of each request token, then its verifier once granted */
    private final Map<String, String> callbacks = new ConcurrentHashMap<>(), verifiers = new ConcurrentHashMap<>();

    protected OAuth1Server(File root, int port, String consumerKey, String consumerSecret, String oauthPath, String requestToken, String accessToken,
                           String refusalType, String refusal, Pattern files, String missing) throws IOException {
        this.root = root;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.oauthPath = oauthPath;
        this.requestToken = requestToken;
        this.accessToken = accessToken;
        this.refusalType = refusalType;
        this.refusal = refusal;
        this.files = files;
        this.missing = missing;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Makes the stand-in of a service on a folder and a port (0: a free one) */
    protected interface Factory {
        OAuth1Server create(File root, int port) throws IOException;
    }

    /** Starts the stand-in of the service on FOLDER [PORT] (8080 when not given) and says the base to run the app with */
    protected static void start(String[] args, String service, Factory factory) throws IOException {
        OAuth1Server server = factory.create(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println(service + " stand-in serving " + args[0] + ": run the app with -Dmediabrowser.api.base=" + server.base());
    }

    /** @return the value for mediabrowser.api.base */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** @return the file with the id, or null */
    protected abstract File file(String id);

    /** @return the longest side of the files of the size, or 0 for the originals */
    protected abstract int edge(String size);

    /** Serves a signed request of the service's own API */
    protected abstract void serve(HttpExchange exchange, String path, Map<String, String> query) throws IOException;

    /** @return the access token's answer: its fields (oauth_token, oauth_token_secret) with the service's own */
    protected String granted(String fields) {
        return fields;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String token = query.get("oauth_token");
            Matcher file = files.matcher(path);
            if (file.matches()) {
                File image = file(file.group(1));
                if (image == null)
                    send(exchange, 404, "text/plain", missing);
                else
                    send(exchange, 200, "image/jpeg", edge(file.group(2)) == 0 ? Files.readAllBytes(image.toPath()) : scaled(ImageIO.read(image), edge(file.group(2))));
            } else if (path.endsWith(oauthPath + "authorize")) {
                String verifier = UUID.randomUUID().toString();
                verifiers.put(token, verifier);
                exchange.getResponseHeaders().add("Location", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
                send(exchange, 302, null, new byte[0]);
            } else if (!signed(exchange, path.endsWith("/" + requestToken) ? "" : token == null ? null : (path.endsWith("/" + accessToken) ? requests : tokens).get(token))) {
                send(exchange, 401, refusalType, refusal);
            } else if (path.endsWith(oauthPath + requestToken)) {
                String request = UUID.randomUUID().toString();
                requests.put(request, UUID.randomUUID().toString());
                callbacks.put(request, query.get("oauth_callback"));
                send(exchange, 200, "text/plain", "oauth_callback_confirmed=true&oauth_token=" + request + "&oauth_token_secret=" + requests.get(request));
            } else if (path.endsWith(oauthPath + accessToken)) {
                if (!String.valueOf(query.get("oauth_verifier")).equals(verifiers.remove(token))) {
                    send(exchange, 401, "text/plain", "oauth_problem=verifier_invalid");
                    return;
                }
                requests.remove(token);
                String access = UUID.randomUUID().toString();
                tokens.put(access, UUID.randomUUID().toString());
                send(exchange, 200, "text/plain", granted("oauth_token=" + access + "&oauth_token_secret=" + tokens.get(access)));
            } else {
                serve(exchange, path, query);
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    /**
     * @return whether the request carries the consumer key and its OAuth 1.0a HMAC-SHA1 signature
     * (RFC 5849) made with the consumer secret and the token secret (null: an unknown token)
     */
    private boolean signed(HttpExchange exchange, String tokenSecret) throws GeneralSecurityException {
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
        mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(String.valueOf(tokenSecret))).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] expected = mac.doFinal(("GET&" + encode(url) + "&" + encode(normalized.toString())).getBytes(StandardCharsets.UTF_8));
        return tokenSecret != null && consumerKey.equals(key) && Base64.getEncoder().encodeToString(expected).equals(signature);
    }

    /**
     * @return the image scaled to fit a square of the size, as a JPEG; for a video (no image: there
     * is no video decoder here) a plain grey picture of the size
     */
    private static byte[] scaled(BufferedImage image, int size) throws IOException {
        if (image == null) {
            image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            Graphics2D grey = image.createGraphics();
            grey.setColor(Color.GRAY);
            grey.fillRect(0, 0, size, size);
        }
        double scale = Math.min(1, (double) size / Math.max(image.getWidth(), image.getHeight()));
        BufferedImage scaled = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)), Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
        scaled.createGraphics().drawImage(image.getScaledInstance(scaled.getWidth(), scaled.getHeight(), java.awt.Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpeg", out);
        return out.toByteArray();
    }

    /** Percent-encodes all but A-Z a-z 0-9 - . _ ~ (RFC 5849 3.6) */
    protected static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    protected static String quote(String text) {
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

    protected static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    protected static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null)
            exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
