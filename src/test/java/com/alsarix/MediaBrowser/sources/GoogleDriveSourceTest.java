/*
 * Runs the CloudBrowsing tests against the server that GoogleDriveServer::new builds, with
 * GoogleSignInSession.TOKEN_URL and no authorize URL. grant is replaced because sign-in here
 * returns a GoogleSignInAccount as an activity result rather than through a browser redirect. An
 * extra test checks that a file's modification time survives a default time zone other than UTC.
 */
package com.alsarix.MediaBrowser.sources;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alsarix.MediaBrowser.Background;
import com.alsarix.MediaBrowser.MediaViewerActivity;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.views.MediaViewer;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.GoogleSignInSession;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.TimeZone;

import standin.GoogleDriveServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveSourceTest extends CloudBrowsing {
    public GoogleDriveSourceTest() {
        super(GoogleDriveServer::new, GoogleDriveSource.ROOT, GoogleSignInSession.TOKEN_URL, null);
    }

    /** Stands in for Play Services: the Google sign-in returns an account with a server auth code */
    @Override
    protected void grant(Activity host) throws Exception {
        ShadowActivity.IntentForResult signIn = Background.waitFor(() -> {
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            // Started-for-result intents are removed as they are polled; any intent whose request
            // code is not 5 is dropped, and polling continues until the sign-in request with code
            // 5 appears.
            return started == null || started.requestCode == 5 ? started : null;
        });
        // The account's server auth code is a fresh code issued by the server.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"serverAuthCode\":\"" + server.issueCode()
                + "\",\"expirationTime\":0,\"obfuscatedIdentifier\":\"ann\",\"grantedScopes\":[]}");
        // The account is returned with RESULT_OK under the extra "googleSignInAccount".
        shadowOf(host).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
    }

    /** A file's time of change, given in UTC, is the same instant in any zone of the device */
    @Test
    public void aFilesTimeKeepsItsInstantInAnotherZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The previous default zone is saved and restored in finally, so later tests keep their
        // zone even if this test fails.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            // The file is set to 1500000000000 ms; a time read as local at GMT+05:00 would be off
            // by 18000000 ms, and the exact comparison would fail.
            new File(temp.getRoot(), "Ann/Pets/cat.jpg").setLastModified(1500000000000L);
            launch(token());
            cell("Ann").performClick();
            waitForTitles("Holiday", "Pets");
            cell("Pets").performClick();
            waitForTitles("cat.jpg", "dog.jpg");
            cell("cat.jpg").performClick();
            MediaViewer view = Robolectric.buildActivity(MediaViewerActivity.class, shadowOf(browser).getNextStartedActivityForResult().intent).setup().get().findViewById(R.id.imageViewer);
            assertEquals(1500000000000L, Background.waitFor(view::getCurrentImage).timestamp);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
