// Stand-in for the Zenfolio service, own code, for tests and runs: a JSON-RPC server (JDK HttpServer)
// that answers the calls that protocols/ZenfolioAPI and the Zenfolio source (org.parceler.xf) make,
// at /api.zenfolio.com/api/1.8/zfapi.asmx, and serves the photos at /HOST/img/v1/pID-SIZE.jpg, for
// one user whose galleries are a folder of real files. The folder is the user's root group and its
// name the user's display name; a folder that holds folders is a group, any other a photo set of its
// images; a folder with a file .password is protected by the password in it. The login is the
// challenge-response of the API (GetChallenge, then Authenticate with SHA-256(challenge +
// SHA-256(salt + password))), checked against the password that the server was started with; every
// other call and photo needs the token that it issues (X-Zenfolio-Token), else 401. Start:
//   java -cp gson.jar stubs/servers/ZenfolioServer.java FOLDER LOGIN PASSWORD [PORT]
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ZenfolioServer {
    /** The host in the photos' UrlHost */
    public static final String PHOTO_HOST = "photos.zenfolio.com";
    private static final Pattern PHOTO_PATH = Pattern.compile("/" + PHOTO_HOST + "/img/v1/p(\\d+)-(\\d+)\\.jpg");
    /** The longest side of each size code */
    private static final Map<Integer, Integer> SIZES = Map.of(0, 80, 1, 60, 2, 400, 3, 580, 4, 800, 5, 1100, 6, 1550, 10, 120, 11, 200);

    private final File root;
    private final String login;
    private final byte[] salt = new byte[16];
    private final byte[] passwordHash;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> challenges = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, Set<Long>> keyrings = Collections.synchronizedMap(new HashMap<>());
    /** The files by id */
    private final List<File> ids = new ArrayList<>();
    private final Gson gson = new Gson();
    public final HttpServer server;

    public ZenfolioServer(File root, String login, String password, int port) throws IOException {
        this.root = root;
        this.login = login;
        random.nextBytes(salt);
        passwordHash = sha256(salt, password.getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** @return the base Uri for the setting mediabrowser.api.base */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        ZenfolioServer server = new ZenfolioServer(new File(args[0]), args[1], args[2], args.length > 3 ? Integer.parseInt(args[3]) : 8080);
        System.out.println("Zenfolio stand-in: -Dmediabrowser.api.base=" + server.base());
    }

    private static byte[] sha256(byte[] a, byte[] b) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(a);
            return digest.digest(b);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized long id(File file) {
        int id = ids.indexOf(file);
        if (id < 0) {
            ids.add(file);
            id = ids.size() - 1;
        }
        return id;
    }

    private synchronized File file(int id) {
        return ids.get(id);
    }

    private static byte[] bytes(JsonElement array) {
        byte[] bytes = new byte[array.getAsJsonArray().size()];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) array.getAsJsonArray().get(i).getAsInt();
        return bytes;
    }

    private static int[] unsigned(byte[] bytes) {
        int[] values = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            values[i] = bytes[i] & 0xFF;
        return values;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            // Every request other than the API call needs a token that Authenticate issued, and is
            // refused with 401 without one, while Zenfolio serves public photos from its photo
            // host with no login.
            if (path.equals("/api.zenfolio.com/api/1.8/zfapi.asmx"))
                call(exchange);
            else if (!tokens.contains(exchange.getRequestHeaders().getFirst("X-Zenfolio-Token")))
                send(exchange, 401, new byte[0], "text/plain");
            else
                photo(exchange, PHOTO_PATH.matcher(path));
        } catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends the photo, scaled down to its size code when it is larger */
    private void photo(HttpExchange exchange, Matcher matcher) throws IOException {
        if (!matcher.matches()) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        File file = file(Integer.parseInt(matcher.group(1)));
        int size = SIZES.get(Integer.parseInt(matcher.group(2)));
        BufferedImage image = ImageIO.read(file);
        if (Math.max(image.getWidth(), image.getHeight()) <= size) {
            send(exchange, 200, Files.readAllBytes(file.toPath()), "image/jpeg");
            return;
        }
        double scale = (double) size / Math.max(image.getWidth(), image.getHeight());
        int width = (int) Math.round(image.getWidth() * scale), height = (int) Math.round(image.getHeight() * scale);
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        scaled.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", out);
        send(exchange, 200, out.toByteArray(), "image/jpeg");
    }

    private void call(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        String method = request.get("method").getAsString();
        JsonArray params = request.getAsJsonArray("params");
        if (!method.equals("GetChallenge") && !method.equals("Authenticate")
                && !tokens.contains(exchange.getRequestHeaders().getFirst("X-Zenfolio-Token"))) {
            send(exchange, 401, new byte[0], "text/plain");
            return;
        }
        Set<Long> realms = keyrings.getOrDefault(exchange.getRequestHeaders().getFirst("X-Zenfolio-Keyring"), Set.of());
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("id", request.get("id"));
        switch (method) {
            case "GetChallenge":
                // an unknown login gets no challenge
                if (login.equals(params.get(0).getAsString())) {
                    byte[] challenge = new byte[32];
                    random.nextBytes(challenge);
                    challenges.add(Arrays.toString(challenge));
                    reply.put("result", Map.of("PasswordSalt", unsigned(salt), "Challenge", unsigned(challenge)));
                }
                break;
            case "Authenticate":
                // a wrong proof gets no token
                byte[] challenge = bytes(params.get(0));
                if (challenges.remove(Arrays.toString(challenge)) && Arrays.equals(bytes(params.get(1)), sha256(challenge, passwordHash))) {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    reply.put("result", token);
                }
                break;
            case "LoadPrivateProfile":
                reply.put("result", Map.of("DisplayName", root.getName(), "LoginName", login, "RootGroup", element(root, realms, 0)));
                break;
            case "LoadGroupHierarchy":
                reply.put("result", element(root, realms, Integer.MAX_VALUE));
                break;
            case "LoadGroup":
            case "LoadPhotoSet":
                if (file(params.get(0).getAsInt()).isDirectory())
                    reply.put("result", element(file(params.get(0).getAsInt()), realms, params.get(2).getAsBoolean() ? 1 : 0));
                else
                    reply.put("error", Map.of("code", "E_NOSUCHOBJECT", "message", "No such object"));
                break;
            case "LoadPhoto":
                reply.put("result", photo(file(params.get(0).getAsInt())));
                break;
            case "KeyringAddKeyPlain":
                Set<Long> keys = new HashSet<>(keyrings.getOrDefault(params.get(0).isJsonNull() ? null : params.get(0).getAsString(), Set.of()));
                File realm = file(params.get(1).getAsInt());
                if (new String(Files.readAllBytes(new File(realm, ".password").toPath()), StandardCharsets.UTF_8).trim().equals(params.get(2).getAsString()))
                    keys.add(id(realm));
                String keyring = UUID.randomUUID().toString();
                keyrings.put(keyring, keys);
                reply.put("result", keyring);
                break;
            default:
                reply.put("error", Map.of("code", "E_INVALIDPARAM", "message", "No method " + method));
        }
        send(exchange, 200, gson.toJson(reply).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** @return the protected folder that holds the file or is it, or null */
    private File realm(File file) {
        for (File f = file; f != null && !f.equals(root.getParentFile()); f = f.getParentFile())
            if (new File(f, ".password").exists())
                return f;
        return null;
    }

    /** A group or photo set with its content down to the depth, unless its realm is not on the keyring */
    private Map<String, Object> element(File folder, Set<Long> realms, int depth) {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        boolean group = folder.equals(root);
        for (File f : files)
            group |= f.isDirectory();
        Map<String, Object> element = new LinkedHashMap<>();
        element.put("$type", group ? "Group" : "PhotoSet");
        element.put("Id", id(folder));
        element.put("Title", folder.getName());
        File realm = realm(folder);
        if (realm != null)
            element.put("AccessDescriptor", Map.of("AccessType", "Password", "RealmId", id(realm), "AccessMask", "None"));
        if (depth <= 0 || (realm != null && !realms.contains(id(realm))))
            return element;
        List<Map<String, Object>> content = new ArrayList<>();
        // Only files ending in .jpg become photos, and each reports IsVideo false, while a
        // Zenfolio photo set can also hold videos and other image formats.
        for (File f : files)
            if (group && f.isDirectory())
                content.add(element(f, realms, depth - 1));
            else if (!group && f.getName().toLowerCase().endsWith(".jpg"))
                content.add(photo(f));
        element.put(group ? "Elements" : "Photos", content);
        return element;
    }

    private Map<String, Object> photo(File file) {
        return Map.of("Id", id(file), "Title", file.getName(), "FileName", file.getName(), "UrlHost", PHOTO_HOST,
                "UrlCore", "/img/v1/p" + id(file), "IsVideo", false);
    }
}
