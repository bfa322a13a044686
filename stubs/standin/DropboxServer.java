/*
 * Answers the Dropbox OAuth 2 and API calls from a local folder. handle routes each request by the
 * end of its path, file finds Dropbox paths under the root with names matched in any case, and
 * list pages the sorted entries of a folder. Tokens and one-use codes are kept only in memory, so
 * they are lost when the server stops.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Dropbox servers (own code, JDK only), serving a folder of real files as the
 * Dropbox of an account named after the folder. The app reaches it through the setting
 * mediabrowser.api.base, which sends https://HOST/PATH to BASE/HOST/PATH. It serves the OAuth 2
 * authorize page (it grants at once and redirects with a code), the token endpoint (a code for a
 * token), users/get_current_account, files/list_folder and list_folder/continue (pages of
 * PAGE_SIZE entries by cursor, media_info with the EXIF time_taken of JPEGs), files/get_thumbnail
 * (a JPEG scaled to fit the size, a grey one for a video) and files/download. The API refuses a
 * missing or unknown Bearer token with 401.
 * Start: java stubs/standin/DropboxServer.java FOLDER [PORT]
 */
public class DropboxServer {
    /** Entries per page of a listing: small, so that paging by cursor runs */
    public static final int PAGE_SIZE = 2;

    private final File root;
    private final HttpServer server;
    /** Issued codes, with the client and redirect and PKCE challenge that they were issued for */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public DropboxServer(File root, int port) throws IOException {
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
        DropboxServer server = new DropboxServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Dropbox stand-in serving " + args[0] + ": run the app with -Dmediabrowser.api.base=" + server.base());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Grants at once, with no sign-in or consent page, unlike Dropbox, which asks the user
            // first.
            if (path.endsWith("/oauth2/authorize")) {
                String code = UUID.randomUUID().toString();
                codes.put(code, query.get("client_id") + " " + query.get("redirect_uri") + " " + query.get("code_challenge"));
                exchange.getResponseHeaders().add("Location", query.get("redirect_uri") + "?code=" + code + "&state=" + query.get("state"));
                send(exchange, 302, null, new byte[0]);
            } else if (path.endsWith("/oauth2/token")) {
                Map<String, String> form = form(body);
                String grant = codes.remove(String.valueOf(form.get("code")));
                // The verifier must equal the stored challenge, which fits only the plain PKCE
                // method; with S256, which Dropbox also accepts, the challenge is a hash of the
                // verifier and the grant fails here.
                if (!(form.get("client_id") + " " + form.get("redirect_uri") + " " + form.get("code_verifier")).equals(grant)) {
                    send(exchange, 400, "application/json", "{\"error\": \"invalid_grant\"}");
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                send(exchange, 200, "application/json", "{\"access_token\": \"" + token + "\", \"token_type\": \"bearer\", \"account_id\": \"" + accountId() + "\"}");
            } else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", ""))) {
                send(exchange, 401, "application/json", "{\"error_summary\": \"invalid_access_token/\"}");
            } else if (path.endsWith("/2/users/get_current_account")) {
                // Gives only account_id and display_name, where Dropbox's answer holds more
                // fields, such as the email.
                send(exchange, 200, "application/json", "{\"account_id\": \"" + accountId() + "\", \"name\": {\"display_name\": " + quote(root.getName()) + "}}");
            } else if (path.endsWith("/2/files/list_folder") || path.endsWith("/2/files/list_folder/continue")) {
                // The cursor is the URL-safe Base64 of the path and the next offset rather than an
                // opaque Dropbox cursor, and other arguments, such as recursive or limit, are
                // ignored.
                String cursor = field(body, "cursor");
                String[] position = cursor == null ? new String[]{field(body, "path"), "0"}
                        : new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8).split("\n");
                list(exchange, position[0], Integer.parseInt(position[1]));
            } else if (path.endsWith("/2/files/get_thumbnail") || path.endsWith("/2/files/download")) {
                String arg = query.get("arg");
                File file = file(field(arg, "path"));
                if (file == null || !file.isFile()) {
                    send(exchange, 409, "application/json", "{\"error_summary\": \"path/not_found/\"}");
                } else if (path.endsWith("/download")) {
                    // Sends no Dropbox-API-Result header with the file's metadata, which Dropbox
                    // adds to its download and thumbnail answers.
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                } else {
                    Matcher size = Pattern.compile("w(\\d+)h(\\d+)").matcher(String.valueOf(field(arg, "size")));
                    boolean box = size.find();
                    send(exchange, 200, "image/jpeg", thumbnail(file, box ? Integer.parseInt(size.group(1)) : 64, box ? Integer.parseInt(size.group(2)) : 64));
                }
            } else {
                send(exchange, 404, "text/plain", "no such endpoint: " + path);
            }
        } catch (IOException | RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private String accountId() {
        return "dbid:" + UUID.nameUUIDFromBytes(root.getName().getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a page of the folder's entries, from the offset on */
    private void list(HttpExchange exchange, String path, int offset) throws IOException {
        File dir = file(path);
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            send(exchange, 409, "application/json", "{\"error_summary\": \"path/not_found/\"}");
            return;
        }
        Arrays.sort(files);
        String prefix = path.isEmpty() || path.equals("/") ? "" : path.toLowerCase();
        StringBuilder json = new StringBuilder("{\"entries\": [");
        int end = Math.min(files.length, offset + PAGE_SIZE);
        for (int i = offset; i < end; i++) {
            File file = files[i];
            String lower = prefix + "/" + file.getName().toLowerCase();
            json.append(i > offset ? ", " : "").append("{\".tag\": \"").append(file.isDirectory() ? "folder" : "file")
                    .append("\", \"name\": ").append(quote(file.getName())).append(", \"path_lower\": ").append(quote(lower))
                    .append(", \"id\": \"id:").append(Math.abs(lower.hashCode())).append('"');
            if (file.isFile()) {
                json.append(", \"size\": ").append(file.length()).append(", \"client_modified\": \"").append(utc(new Date(file.lastModified()))).append('"');
                String taken = timeTaken(file);
                if (taken != null)
                    json.append(", \"media_info\": {\".tag\": \"metadata\", \"metadata\": {\".tag\": \"photo\", \"time_taken\": \"").append(taken).append("\"}}");
            }
            json.append('}');
        }
        String cursor = Base64.getUrlEncoder().encodeToString((path + "\n" + end).getBytes(StandardCharsets.UTF_8));
        json.append("], \"cursor\": \"").append(cursor).append("\", \"has_more\": ").append(end < files.length).append('}');
        send(exchange, 200, "application/json", json.toString());
    }

    /** @return the file of a Dropbox path, whose names match in any case, or null */
    private File file(String path) {
        File file = root;
        for (String name : String.valueOf(path).split("/")) {
            if (name.isEmpty())
                continue;
            File[] children = file.listFiles((dir, child) -> child.equalsIgnoreCase(name));
            if (children == null || children.length == 0)
                return null;
            file = children[0];
        }
        return file;
    }

    /** @return the image scaled to fit the box, as a JPEG; for a video (no decoder here) a grey box */
    private static byte[] thumbnail(File file, int width, int height) throws IOException {
        BufferedImage image = ImageIO.read(file);
        // Any file that ImageIO cannot read, a video among them, gets a grey box here, where
        // Dropbox would draw a frame of the video.
        if (image == null) {
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D grey = image.createGraphics();
            grey.setColor(Color.GRAY);
            grey.fillRect(0, 0, width, height);
        }
        double scale = Math.min(1, Math.min((double) width / image.getWidth(), (double) height / image.getHeight()));
        BufferedImage thumb = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)), Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpeg", out);
        return out.toByteArray();
    }

    /** @return the EXIF DateTimeOriginal of a JPEG in Dropbox's form, or null */
    static String timeTaken(File file) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            if (in.readUnsignedShort() != 0xFFD8)
                return null;
            for (int marker = in.readUnsignedShort(); marker != 0xFFDA; marker = in.readUnsignedShort()) {
                byte[] data = new byte[in.readUnsignedShort() - 2];
                in.readFully(data);
                if (marker == 0xFFE1 && data.length > 14 && new String(data, 0, 4, StandardCharsets.US_ASCII).equals("Exif")) {
                    ByteBuffer tiff = ByteBuffer.wrap(data, 6, data.length - 6).slice();
                    tiff.order(tiff.getShort(0) == 0x4949 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                    String value = tag(tiff, tiff.getInt(4), 0x9003);
                    return value == null ? null : value.replaceFirst("^(\\d+):(\\d+):(\\d+) ", "$1-$2-$3T") + "Z";
                }
            }
        } catch (IOException | RuntimeException e) {
            // not a JPEG with EXIF
        }
        return null;
    }

    /** @return the ASCII value of the tag in the IFD or in its EXIF sub-IFD, or null */
    private static String tag(ByteBuffer tiff, int ifd, int wanted) {
        int count = tiff.getShort(ifd) & 0xFFFF;
        for (int i = 0; i < count; i++) {
            int entry = ifd + 2 + 12 * i;
            int tag = tiff.getShort(entry) & 0xFFFF;
            if (tag == wanted) {
                byte[] value = new byte[tiff.getInt(entry + 4) - 1];
                tiff.get(value.length > 3 ? tiff.getInt(entry + 8) : entry + 8, value);
                return new String(value, StandardCharsets.US_ASCII);
            }
            String value = tag == 0x8769 ? tag(tiff, tiff.getInt(entry + 8), wanted) : null;
            if (value != null)
                return value;
        }
        return null;
    }

    private static String utc(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** @return the string field of a JSON object, or null */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(String.valueOf(json));
        if (!m.find())
            return null;
        Matcher escape = Pattern.compile("\\\\(?:u(\\p{XDigit}{4})|(.))").matcher(m.group(1));
        StringBuilder text = new StringBuilder();
        while (escape.find())
            escape.appendReplacement(text, Matcher.quoteReplacement(escape.group(1) != null
                    ? String.valueOf((char) Integer.parseInt(escape.group(1), 16)) : escape.group(2)));
        return escape.appendTail(text).toString();
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty())
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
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
