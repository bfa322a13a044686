/*
 * Tests static helpers of MediaSourceBase under Robolectric: how a file name maps to a format, how
 * a URI's path is trimmed, how HTTP responses are sorted into failures, and that building a
 * request waits for the lock on the shared header list. One test changes the global heifDisabled
 * flag and restores it in a finally block, so later tests see the default.
 */
package com.alsarix.MediaBrowser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.alsarix.MediaBrowser.MediaBrowserApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.HeaderList;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
public class MediaSourceBaseTest {

    @Test
    public void formatOfFileNameGoesByTheLastExtension() {
        // Only the last extension decides, and the upper-case JPG is still recognised, so the
        // middle ".b" has no effect.
        assertEquals(1, MediaSourceBase.formatOfFileName("a.b.JPG"));
        assertEquals(0, MediaSourceBase.formatOfFileName("notes.txt"));
        // A name without a dot gives 0, the same result as an unknown extension.
        assertEquals(0, MediaSourceBase.formatOfFileName("README"));
        assertEquals(64, MediaSourceBase.formatOfFileName("p.heic"));
        // heifDisabled is static, so the finally block must reset it, or HEIC would stay
        // unrecognised for every later test in the JVM.
        MediaBrowserApp.heifDisabled = true;
        try {
            assertEquals(0, MediaSourceBase.formatOfFileName("p.heic"));
        } finally {
            MediaBrowserApp.heifDisabled = false;
        }
    }

    @Test
    public void pathOfStripsOneSlashAtEachEnd() {
        // The parsed path is "/a/b/"; one slash comes off each end.
        assertEquals("a/b", MediaSourceBase.pathOf(Uri.parse("file:///a/b/")));
        assertEquals("", MediaSourceBase.pathOf(Uri.parse("file:///")));
        // The path "//a" loses only its first slash.
        assertEquals("/a", MediaSourceBase.pathOf(Uri.parse("file:////a")));
    }

    /**
     * OkHttp's Response builder requires a request, protocol, code and message, so all four are
     * set even though only the code and body are checked.
     */
    private static Response response(int code, String body) {
        return new Response.Builder().request(new Request.Builder().url("https://example.org/").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("")
                .body(ResponseBody.create(body, MediaType.get("text/plain"))).build();
    }

    @Test
    public void checkResponseTellsFailuresApart() throws Exception {
        MediaSourceBase.checkResponse(response(200, "ok"));
        try {
            MediaSourceBase.checkResponse(null);
            fail();
        } catch (MediaSourceBase.HttpException e) {
            assertEquals("Error: NULL response", e.getMessage());
        }
        try {
            MediaSourceBase.checkResponse(response(401, "expired"));
            fail();
        } catch (MediaSourceBase.InvalidTokenException e) {
            assertTrue(e.getMessage().contains("expired"));
        }
        try {
            MediaSourceBase.checkResponse(response(500, "broken"));
            // The first catch fails the test, so a 500 must not be reported as a token error; its
            // message has to carry both the code and the body.
            fail();
        } catch (MediaSourceBase.InvalidTokenException e) {
            fail();
        } catch (MediaSourceBase.HttpException e) {
            assertTrue(e.getMessage().contains("Response code:500") && e.getMessage().contains("broken"));
        }
    }

    /** A request built while another thread refills the shared headers under their lock gets the refilled ones */
    @Test
    public void aRequestBuiltDuringARefillWaitsForIt() throws Exception {
        HeaderList headers = new HeaderList();
        Request[] built = new Request[1];
        Thread request = new Thread(() -> built[0] = MediaSourceBase.buildRequest("https://example.org/", headers).build());
        // The test holds the headers' monitor while the thread starts, and sleeps so the thread
        // reaches buildRequest and blocks on that lock. The header is added before the lock is
        // released, so the request can only contain "mine" if building it waits for the lock.
        synchronized (headers) {
            request.start();
            Thread.sleep(300);
            headers.addHeader("User-Agent", "mine");
        }
        request.join();
        assertEquals(List.of("mine"), built[0].headers("User-Agent"));
    }
}
