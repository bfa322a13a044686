package org.parceler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ks0Test {

    private static String signature(String url) {
        return Uri.parse(url).getQueryParameter("oauth_signature");
    }

    /** The OAuth 1.0 example: photos.example.net, HMAC-SHA1, known nonce and timestamp */
    @Test
    public void signsTheSpecExample() {
        Uri.Builder builder = Uri.parse("http://photos.example.net/photos?file=vacation.jpg&size=original").buildUpon()
                .appendQueryParameter("oauth_token", "nnch734d00sl2jdk");
        String url = ks0.a(builder, "dpf43f3p2l4k3l03", "kd94hf93k423kf44", "pfkkdhi9sl3r4s00", "kllo9940pd9333jh", 1191242096);
        assertEquals("tR3+Ty81lMeYAr/Fid0kMTYa/WM=", signature(url));
        Uri signed = Uri.parse(url);
        assertEquals("vacation.jpg", signed.getQueryParameter("file"));
        assertEquals("HMAC-SHA1", signed.getQueryParameter("oauth_signature_method"));
        assertEquals("1.0", signed.getQueryParameter("oauth_version"));

        // Each call has its own nonce, so two signatures of one request differ
        assertNotEquals(signature(ks0.a(Uri.parse("http://a.b/c").buildUpon(), "k", "s", "t")),
                signature(ks0.a(Uri.parse("http://a.b/c").buildUpon(), "k", "s", "t")));
    }

    /**
     * Base string (RFC 5849 3.4.1): host in lower case and the default port dropped; parameters
     * sorted by name, then value (a=b, a=y, a1=x); text percent-encoded as UTF-8 with only
     * A-Z a-z 0-9 - . _ ~ left as they are; no token secret gives the key "s3cr3t&":
     * GET&https%3A%2F%2Fapi.example.com%2Fservices%2Frest&a%3Db%26a%3Dy%26a1%3Dx%26oauth_consumer_key%3Dkey
     * %26oauth_nonce%3Dn0nce%26oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D1700000000
     * %26oauth_version%3D1.0%26text%3Dcaf%25C3%25A9%2520%2526%2520tea%252A~
     */
    @Test
    public void normalizesUrlAndParameters() {
        Uri.Builder builder = Uri.parse("https://Api.Example.COM:443/services/rest").buildUpon()
                .appendQueryParameter("text", "caf\u00e9 & tea*~")
                .appendQueryParameter("a1", "x")
                .appendQueryParameter("a", "y")
                .appendQueryParameter("a", "b");
        assertEquals("8AIglchUMcIp3W2vquHlw5X7TTE=", signature(ks0.a(builder, "key", "s3cr3t", null, "n0nce", 1700000000)));
    }
}
