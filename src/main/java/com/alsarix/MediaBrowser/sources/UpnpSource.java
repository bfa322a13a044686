/*
 * Finds UPnP media servers with an SSDP multicast search. It then reads each server's device
 * description for its friendlyName and its ContentDirectory control URL, caching them in a static
 * map that only the synchronized describe touches. A folder is listed by posting a SOAP Browse to
 * that control URL. The Result element of the answer carries a DIDL-Lite document as text, which
 * is parsed a second time to build folders and items. Each item's Uri keeps its res and album-art
 * URLs, so openStream fetches them with no further Browse.
 */
package com.alsarix.MediaBrowser.sources;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import com.alsarix.MediaBrowser.R;

import org.parceler.HeaderList;
import org.parceler.LoadRequest;
import org.parceler.MediaItem;
import org.parceler.MediaFolder;
import org.parceler.MediaSource;
import org.parceler.BackgroundTask;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The media servers of the network (UPnP/DLNA), found with SSDP. A folder is a container of the
 * server's ContentDirectory, listed with Browse: upnp://HOST:PORT/DESCRIPTION?id=OBJECT, where
 * http://HOST:PORT/DESCRIPTION is the server's device description and no id is its root ("0").
 * A media item's Uri also holds its res URL and album art.
 */
public class UpnpSource extends MediaSource {
    /**
     * This is the search target of discover, the service matched in describe, and the namespace
     * and action of Browse.
     */
    private static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";
    /**
     * The flags (?im) match a LOCATION header on any line of the reply, in any case; the group
     * takes the URL up to the first whitespace.
     */
    private static final Pattern LOCATION = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)");
    /** Name and control URL of each server, by the URL of its description */
    private static final Map<String, String[]> servers = new HashMap<>();

    public UpnpSource() {
        super("sort_upnp");
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.upnp_name);
    }

    /**
     * Asks the network for media servers (SSDP M-SEARCH for ContentDirectory)
     *
     * @return the URLs of the device descriptions of the servers that answered within two seconds
     */
    public static List<String> discover() throws IOException {
        byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
                + CONTENT_DIRECTORY + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        List<String> locations = new ArrayList<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(search, search.length, InetAddress.getByName("239.255.255.250"), 1900));
            long end = System.currentTimeMillis() + 2000;
            byte[] buffer = new byte[4096];
            // Each receive waits only for the time left, so all replies are collected within about
            // two seconds; for example, after 1200 ms the timeout is 800. The left > 0 test keeps
            // setSoTimeout from getting 0, which would wait forever.
            for (long left = 2000; left > 0; left = end - System.currentTimeMillis()) {
                socket.setSoTimeout((int) left);
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    // A timeout means nothing more arrived before the deadline.
                    break;
                }
                // Only the received length is decoded, because the buffer is reused. A reply
                // longer than 4096 bytes is cut short.
                Matcher location = LOCATION.matcher(new String(buffer, 0, reply.getLength(), StandardCharsets.UTF_8));
                // A server may answer more than once, so a repeated location is skipped.
                if (location.find() && !locations.contains(location.group(1)))
                    locations.add(location.group(1));
            }
        }
        return locations;
    }

    /** @return the friendlyName and the ContentDirectory control URL in the device description */
    public static synchronized String[] describe(String location) throws IOException {
        // Only a description that yields a control URL is cached, so a failed lookup is tried
        // again on the next call.
        String[] server = servers.get(location);
        if (server != null)
            return server;
        String name = null, type = null, control = null;
        XmlPullParser parser = parse(get(location));
        try {
            // tag holds the element whose text is current and is cleared at each end tag, so text
            // between elements is ignored.
            for (String tag = null; parser.getEventType() != XmlPullParser.END_DOCUMENT; parser.next()) {
                if (parser.getEventType() == XmlPullParser.START_TAG)
                    tag = parser.getName();
                else if (parser.getEventType() == XmlPullParser.END_TAG)
                    tag = null;
                else if (parser.getEventType() == XmlPullParser.TEXT && tag != null) {
                    // Only the first friendlyName is kept. A controlURL counts only when the
                    // serviceType read before it is ContentDirectory, which relies on serviceType
                    // coming first within a service.
                    if (tag.equals("friendlyName") && name == null)
                        name = parser.getText().trim();
                    else if (tag.equals("serviceType"))
                        type = parser.getText().trim();
                    else if (tag.equals("controlURL") && CONTENT_DIRECTORY.equals(type))
                        control = HttpUrl.get(location).resolve(parser.getText().trim()).toString();
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException("Bad device description at " + location, e);
        }
        // A server without ContentDirectory cannot be browsed, so it is rejected and not cached.
        if (control == null)
            throw new IOException("No ContentDirectory at " + location);
        server = new String[]{name, control};
        servers.put(location, server);
        return server;
    }

    /** @return the URL of the device description of the Uri */
    private static String locationOf(Uri uri) {
        return "http://" + uri.getEncodedAuthority() + uri.getEncodedPath();
    }

    private static String get(String url) throws IOException {
        try (Response response = executeGet(url, null)) {
            checkResponse(response);
            return response.body().string();
        }
    }

    private static XmlPullParser parse(String xml) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces processed, getName returns local names such as "title" and
            // "albumArtURI" without their dc: or upnp: prefixes, which the comparisons below rely
            // on.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(xml));
            return parser;
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    /**
     * Lists a container with Browse (BrowseDirectChildren): containers as folders, items of the
     * requested media types with their first res and album art
     */
    @Override
    public MediaFolder listChildren(BackgroundTask task, Uri uri, LoadRequest request, boolean refresh) throws IOException {
        // The server's friendlyName titles the folder at every container depth.
        String[] server = describe(locationOf(uri));
        String id = uri.getQueryParameter("id");
        String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:Browse xmlns:u=\""
                + CONTENT_DIRECTORY + "\"><ObjectID>" + (id == null ? "0" : TextUtils.htmlEncode(id)) + "</ObjectID>"
                + "<BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter><StartingIndex>0</StartingIndex>"
                + "<RequestedCount>0</RequestedCount><SortCriteria></SortCriteria></u:Browse></s:Body></s:Envelope>";
        HeaderList headers = new HeaderList();
        // The SOAP action is the service type and "#Browse", in quotes.
        headers.addHeader("SOAPACTION", "\"" + CONTENT_DIRECTORY + "#Browse\"");
        String didl = null;
        MediaFolder folder = new MediaFolder(this, uri, server[0], 0);
        try (Response response = executePost(server[1], RequestBody.create(body, MediaType.get("text/xml; charset=utf-8")),
                headers)) {
            checkResponse(response);
            XmlPullParser parser = parse(response.body().string());
            // nextText returns the Result text already unescaped, which is the DIDL-Lite document;
            // if there are several Result elements, the last one wins.
            while (parser.next() != XmlPullParser.END_DOCUMENT)
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("Result"))
                    didl = parser.nextText();
            if (didl == null)
                throw new IOException("No Browse result from " + server[1]);

            parser = parse(didl);
            // These hold the fields of the current container or item and are reset when the next
            // one starts.
            String tag = null, childId = null, title = null, mime = null, res = null, art = null;
            for (; parser.getEventType() != XmlPullParser.END_DOCUMENT; parser.next()) {
                int event = parser.getEventType();
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if (tag.equals("container") || tag.equals("item")) {
                        childId = parser.getAttributeValue(null, "id");
                        title = mime = res = art = null;
                    } else if (tag.equals("res") && res == null) {
                        // Only the first res sets the MIME type, from the third field of
                        // protocolInfo: "http-get:*:image/jpeg:*" gives image/jpeg. A missing
                        // attribute becomes the string "null", a single field, so mime stays null.
                        String[] protocolInfo = String.valueOf(parser.getAttributeValue(null, "protocolInfo")).split(":");
                        mime = protocolInfo.length > 2 ? protocolInfo[2] : null;
                    }
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if (tag.equals("title"))
                        title = parser.getText();
                    else if (tag.equals("res") && res == null)
                        res = parser.getText().trim();
                    else if (tag.equals("albumArtURI") && art == null)
                        art = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    // Every end tag computes the format, but it is used only when a container or
                    // item closes.
                    tag = null;
                    int format = formatOfMimeType(mime);
                    if (title != null && isHiddenName(title)) {
                        // hidden names are left out, as in the other sources
                    } else if (parser.getName().equals("container")) {
                        // A child container keeps this Uri's host and path, with its own id as the
                        // only query parameter.
                        folder.addChild(new MediaFolder(this, uri.buildUpon().clearQuery().appendQueryParameter("id", childId).build(), title, 0));
                    } else if (parser.getName().equals("item") && res != null && (format & request.types) != 0) {
                        Uri.Builder child = uri.buildUpon().clearQuery().appendQueryParameter("id", childId)
                                .appendQueryParameter("res", res);
                        if (art != null)
                            child.appendQueryParameter("art", art);
                        folder.addChild(new MediaItem(this, child.build(), title, format, 0));
                    }
                }
            }
        } catch (XmlPullParserException e) {
            // Malformed XML in either the envelope or the DIDL-Lite becomes an IOException.
            throw new IOException("Bad Browse result from " + server[1], e);
        }
        folder.dirty = false;
        sortItems(folder.children, request);
        return folder;
    }

    /** Opens the item's res, or for a thumbnail (flags bit 1) its album art when it has one */
    @Override
    public InputStream openStream(BackgroundTask task, MediaItem item, int maxSize, int flags) throws IOException {
        if (item.isFolder())
            return null;
        String art = item.uri.getQueryParameter("art");
        // Flags bit value 2 picks the album art when there is one; otherwise the res is fetched.
        // The response is not closed here, so the caller owns the returned stream and must close
        // it.
        Response response = executeGet((flags & 2) != 0 && art != null ? art : item.uri.getQueryParameter("res"), null);
        checkResponse(response);
        return response.body().byteStream();
    }
}
