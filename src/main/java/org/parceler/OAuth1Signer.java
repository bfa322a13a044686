package org.parceler;

import android.net.Uri;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0a URL signer (RFC 5849, HMAC-SHA1, GET): the oauth_* parameters and the signature go
 * in the query.
 */
public final class OAuth1Signer {
    private static final SecureRandom random = new SecureRandom();

    /**
     * Adds oauth_consumer_key, oauth_nonce, oauth_signature_method, oauth_timestamp, oauth_version
     * and oauth_signature to the builder, which already holds the request's other parameters
     * (oauth_token included), and returns the signed URL. A null tokenSecret signs with an empty
     * one.
     */
    public static String sign(Uri.Builder builder, String consumerKey, String consumerSecret, String tokenSecret) {
        builder.appendQueryParameter("oauth_consumer_key", consumerKey)
                .appendQueryParameter("oauth_nonce", String.format(Locale.US, "%016x", random.nextLong()))
                .appendQueryParameter("oauth_signature_method", "HMAC-SHA1")
                .appendQueryParameter("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .appendQueryParameter("oauth_version", "1.0");
        Uri uri = builder.build();

        // Parameters: each name and value decoded from the query and encoded again, sorted by
        // name, then by value (RFC 5849 3.4.1.3.2)
        List<String[]> params = new ArrayList<>();
        for (String pair : uri.getEncodedQuery().split("&")) {
            int index = pair.indexOf('=');
            String name = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            params.add(new String[]{encode(Uri.decode(name)), encode(Uri.decode(value))});
        }
        Collections.sort(params, (x, y) -> x[0].equals(y[0]) ? x[1].compareTo(y[1]) : x[0].compareTo(y[0]));
        StringBuilder normalized = new StringBuilder();
        for (String[] param : params)
            normalized.append(normalized.length() == 0 ? "" : "&").append(param[0]).append('=').append(param[1]);

        // Base string URI: scheme and host in lower case, the port only when it isn't the default
        String scheme = uri.getScheme().toLowerCase(Locale.US);
        int port = uri.getPort();
        String baseUri = scheme + "://" + uri.getHost().toLowerCase(Locale.US)
                + (port == -1 || (scheme.equals("http") && port == 80) || (scheme.equals("https") && port == 443) ? "" : ":" + port)
                + uri.getEncodedPath();
        String baseString = "GET&" + encode(baseUri) + "&" + encode(normalized.toString());

        String key = encode(consumerSecret) + "&" + encode(tokenSecret == null ? "" : tokenSecret);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            String signature = Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")), Base64.NO_WRAP);
            return builder.appendQueryParameter("oauth_signature", signature).build().toString();
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Percent-encodes all but the unreserved characters A-Z a-z 0-9 - . _ ~ (RFC 5849 3.6) */
    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
