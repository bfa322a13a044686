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
public class GoogleSignInSession {
    public static final String TOKEN_URL = "https://oauth2.googleapis.com/token";

    /** Receives the access token, or null when the sign-in failed */
    public interface TokenListener {
        void onToken(String accessToken);
    }

    /**
     * Fetches the access token of the signed-in account: its server auth code is exchanged at
     * Google's token endpoint with the app's client (resource strings)
     */
    public static class TokenFetch extends BackgroundTask {
        private final String code;

        public TokenFetch(GoogleSignInSession session, GoogleSignInAccount account, TokenListener listener) {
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
                return MediaSourceBase.gson.fromJson(response.body().charStream(), SignInSource.Token.class).access_token;
            }
        }

        @Override
        public void onFinished(Object listener, Object result, Throwable error) {
            if (error != null)
                MediaBrowserApp.logException(error);
            ((TokenListener) listener).onToken((String) result);
        }
    }

    /** The running token fetch */
    public TokenFetch fetch;
    /** Told the outcome */
    public TokenListener listener;
    /** The OAuth scope */
    public final String scope;

    public GoogleSignInSession(String scope, TokenListener listener) {
        this.scope = scope;
        this.listener = listener;
    }

    /** Cancels the sign-in */
    public void cancel() {
        if (fetch != null) {
            fetch.cancel();
            fetch = null;
        }
        listener = null;
    }
}
