package standin;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.imageio.ImageIO;

/**
 * Stand-in (not the real service): the part that the cloud stand-in servers share. It serves a
 * folder of real files over HTTP on a loopback port, issues codes at the service's authorize page
 * (redirecting to the redirect_uri with code and state) and tokens at its token endpoint, and
 * answers 401 to any other request without a token that it issued (Bearer header or access_token
 * parameter). The app reaches it through the setting mediabrowser.api.base, so https://HOST/PATH
 * arrives here as /HOST/PATH. The account is named after the folder.
 */
public abstract class CloudServer implements HttpHandler {
    protected final File root;
    /** The most items a listing page holds */
    protected final int pageSize;
    protected final Gson gson = new Gson();
    private final String authorizePath, tokenPath;
    private final Set<String> codes = ConcurrentHashMap.newKeySet(), tokens = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    /** A request, its path without the host and its parameters (query and form body) */
    protected static final class Call {
        public final HttpExchange exchange;
        public final String host, path;
        public final Map<String, String> params = new HashMap<>();

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            String full = exchange.getRequestURI().getRawPath();
            int slash = full.indexOf('/', 1);
            host = slash < 0 ? full.substring(1) : full.substring(1, slash);
            path = slash < 0 ? "" : URLDecoder.decode(full.substring(slash), "UTF-8");
            parse(exchange.getRequestURI().getRawQuery());
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }

        private void parse(String text) throws IOException {
            if (text != null && !text.isEmpty())
                for (String pair : text.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                        params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
        }

        /** @return the https URL of this call with the parameter set to the value */
        public String linkWith(String name, String value) throws IOException {
            Map<String, String> query = new HashMap<>(params);
            query.put(name, value);
            StringBuilder link = new StringBuilder("https://" + host + exchange.getRequestURI().getRawPath().substring(host.length() + 1));
            char separator = '?';
            for (Map.Entry<String, String> entry : query.entrySet()) {
                link.append(separator).append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                separator = '&';
            }
            return link.toString();
        }

        public void send(int status, String type, byte[] body) throws IOException {
            if (type != null)
                exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    protected CloudServer(File root, int pageSize, String authorizePath, String tokenPath) {
        this.root = root;
        this.pageSize = pageSize;
        this.authorizePath = authorizePath;
        this.tokenPath = tokenPath;
    }

    /** Serves a request that carries a valid token */
    protected abstract void serve(Call call) throws IOException;

    /** Starts the server on the loopback port (0: a free one); @return its base, for mediabrowser.api.base */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Starts a server: SERVICE FOLDER [PORT [PAGE_SIZE]], SERVICE being OneDrive, GoogleDrive or
     * AmazonCloudDrive, for example mvn -q compile && mvn -q exec:java -Dexec.mainClass=standin.CloudServer
     * -Dexec.args="OneDrive $HOME/Pictures 8080"
     */
    public static void main(String[] args) throws Exception {
        CloudServer server = (CloudServer) Class.forName("standin." + args[0] + "Server").getConstructor(File.class, int.class)
                .newInstance(new File(args[1]), args.length > 3 ? Integer.parseInt(args[3]) : 100);
        System.out.println("-Dmediabrowser.api.base=" + server.start(args.length > 2 ? Integer.parseInt(args[2]) : 8080));
    }

    /** @return a new authorization code, as the authorize page gives after the user's consent */
    public String issueCode() {
        String code = UUID.randomUUID().toString();
        codes.add(code);
        return code;
    }

    /** @return the account's name */
    public String accountName() {
        return root.getName();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Call call = new Call(exchange);
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            token = token != null && token.startsWith("Bearer ") ? token.substring(7) : call.params.get("access_token");
            if (authorizePath.equals(call.host + call.path)) {
                String state = call.params.get("state");
                exchange.getResponseHeaders().set("Location", call.params.get("redirect_uri") + "?code=" + issueCode()
                        + (state == null ? "" : "&state=" + URLEncoder.encode(state, "UTF-8")));
                call.send(302, null, new byte[0]);
            } else if (tokenPath.equals(call.host + call.path)) {
                if (!codes.remove(String.valueOf(call.params.get("code")))) {
                    call.send(400, "application/json", "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Map<String, Object> grant = new HashMap<>();
                grant.put("access_token", UUID.randomUUID().toString());
                grant.put("token_type", "bearer");
                grant.put("expires_in", 3600);
                tokens.add((String) grant.get("access_token"));
                json(call, grant);
            } else if (token == null || !tokens.contains(token)) {
                call.send(401, "application/json", "{\"error\":\"invalid_token\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                serve(call);
            }
        }
    }

    protected void json(Call call, Object body) throws IOException {
        call.send(200, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    protected void notFound(Call call) throws IOException {
        call.send(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the file's bytes */
    protected void content(Call call, File file) throws IOException {
        call.send(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    /** Sends the image scaled to fit a square of the size, as a JPEG; for a video (no decoder here) a grey square */
    protected void thumbnail(Call call, File file, int size) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            Graphics2D grey = image.createGraphics();
            grey.setColor(Color.GRAY);
            grey.fillRect(0, 0, size, size);
        }
        double scale = Math.min(1.0, (double) size / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) (image.getWidth() * scale)), height = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        scaled.createGraphics().drawImage(image, 0, 0, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", out);
        call.send(200, "image/jpeg", out.toByteArray());
    }

    /** @return the id of a file: "root" or its path in the folder, Base64 for URLs */
    protected String idOf(File file) {
        if (file.equals(root))
            return "root";
        String path = root.toPath().relativize(file.toPath()).toString();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    /** @return the file of an id, or null when it is not in the folder */
    protected File fileOf(String id) {
        if (id.equals("root"))
            return root;
        try {
            File file = new File(root, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
            return file.exists() ? file : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Sends the page of the folder's files, sorted by name, that starts at the index in the start
     * parameter: their entries, their count and, when more follow, the next page's index (or the
     * link to that page)
     */
    protected void list(Call call, File folder, String startName, String itemsName, Function<File, Map<String, Object>> entry,
                        String nextName, boolean link) throws IOException {
        int start = Integer.parseInt(call.params.getOrDefault(startName, "0"));
        File[] files = folder.listFiles();
        List<File> all = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        all.sort(null);
        List<Object> items = new ArrayList<>();
        for (File file : all.subList(Math.min(start, all.size()), Math.min(start + pageSize, all.size())))
            items.add(entry.apply(file));
        Map<String, Object> list = new HashMap<>();
        list.put(itemsName, items);
        list.put("count", items.size());
        String next = String.valueOf(start + pageSize);
        if (all.size() > start + pageSize)
            list.put(nextName, link ? call.linkWith(startName, next) : next);
        json(call, list);
    }

    /** @return the entry of a file in a listing: its id, name and time of change under the name */
    protected Map<String, Object> entry(File file, String timeName) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("id", idOf(file));
        entry.put("name", file.getName());
        entry.put(timeName, iso(file.lastModified()));
        return entry;
    }

    /** @return the time in ISO 8601, UTC */
    protected static String iso(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** @return when the image was taken, from its EXIF, in ISO 8601; or null */
    protected static String taken(File file) {
        try {
            ExifSubIFDDirectory exif = ImageMetadataReader.readMetadata(file).getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            Date date = exif == null ? null : exif.getDateOriginal(TimeZone.getTimeZone("UTC"));
            return date == null ? null : iso(date.getTime());
        } catch (Exception e) {
            return null;
        }
    }
}
