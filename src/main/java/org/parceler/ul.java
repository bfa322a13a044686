package org.parceler;

import android.content.Context;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.MediaSourceBase;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Response;

/**
 * A Google sign-in: once the account is chosen, its access token is fetched for the scope
 */
public class ul {
    public static final String TOKEN_URL = "https://oauth2.googleapis.com/token";

    /** Receives the access token, or null when the sign-in failed */
    public interface a {
        void a(String accessToken);
    }

    /**
     * Fetches the access token of the signed-in account: its server auth code is exchanged at
     * Google's token endpoint with the app's client (resource strings)
     */
    public static class b extends BackgroundTask {
        private final String code;

        public b(ul session, GoogleSignInAccount account, a listener) {
            super("GoogleToken", listener);
            this.code = account.getServerAuthCode();
            MediaBrowserApp.startTask(this, null);
        }

        @Override
        public Object doInBackground(Object[] params) throws IOException {
            Context context = MediaBrowserApp.getAppContext();
            FormBody body = new FormBody.Builder().add("grant_type", "authorization_code").add("code", code)
                    .add("client_id", context.getString(R.string.google_client_id))
                    .add("client_secret", context.getString(R.string.google_client_secret)).build();
            try (Response response = MediaSourceBase.executePost(TOKEN_URL, body, null)) {
                MediaSourceBase.checkResponse(response);
                return MediaSourceBase.gson.fromJson(response.body().charStream(), uq.Token.class).access_token;
            }
        }

        @Override
        public void onFinished(Object listener, Object result, Throwable error) {
            if (error != null)
                MediaBrowserApp.logException(error);
            ((a) listener).a((String) result);
        }
    }

    /** The running token fetch */
    public b a;
    /** Told the outcome */
    public a b;
    /** The OAuth scope */
    public final String c;

    public ul(String scope, a listener) {
        this.c = scope;
        this.b = listener;
    }

    /** Cancels the sign-in */
    public void a() {
        if (a != null) {
            a.cancel();
            a = null;
        }
        b = null;
    }
}
