package com.alsarix.MediaBrowser.sources;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alsarix.MediaBrowser.Background;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.runner.RunWith;
import org.parceler.ul;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.GoogleDriveServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveSourceTest extends CloudBrowsing {
    public GoogleDriveSourceTest() {
        super(GoogleDriveServer::new, GoogleDriveSource.ROOT, ul.TOKEN_URL, null);
    }

    /** Stands in for Play Services: the Google sign-in returns an account with a server auth code */
    @Override
    protected void grant(Activity host) throws Exception {
        ShadowActivity.IntentForResult signIn = Background.waitFor(() -> {
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            return started == null || started.requestCode == 5 ? started : null;
        });
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"serverAuthCode\":\"" + server.issueCode()
                + "\",\"expirationTime\":0,\"obfuscatedIdentifier\":\"ann\",\"grantedScopes\":[]}");
        shadowOf(host).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
    }
}
