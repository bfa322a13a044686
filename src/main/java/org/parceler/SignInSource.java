package org.parceler;

import android.net.Uri;

import com.alsarix.MediaBrowser.core.auth.OAuthRequiredException;

import java.io.IOException;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.Response;

/**
 * A source that signs in: SignInController runs the flow (see there), the source supplies its
 * parts. An OAuth 2 source names its authorize page, token endpoint and client id; another kind
 * overrides authorizeUri (OAuth 1) or signIn (OAuth 1, Google, user name and password).
 */
public abstract class SignInSource extends MediaSource {
    /** Where the providers send the user back; AuthenticationActivity.Redirect receives it */
    public static final String REDIRECT_URI = "com.alsarix.mediabrowser://signin";

    /** A granted key: a token and its refresh token, or a user name and its password */
    public static class Key {
        public final String a;
        public final String b;

        public Key(String a, String b) {
            this.a = a;
            this.b = b;
        }
    }

    /** A token endpoint's answer */
    public static class Token {
        public String access_token;
        public String refresh_token;
    }

    /**
     * The key kept with the bookmarks: wq saves it with them and hands it back (useKey) when it
     * loads them
     */
    public Key key;

    protected SignInSource(String sortKey) {
        super(sortKey);
    }

    /** OAuth 2: the authorize page */
    protected String authorizeUrl() {
        return null;
    }

    /** OAuth 2: the token endpoint */
    protected String tokenUrl() {
        return null;
    }

    /** OAuth 2: the client id (a resource string) */
    protected String clientId() {
        return null;
    }

    /** The scope to ask for (OAuth 2, Google), or null */
    public String scope() {
        return null;
    }

    /** @return the error that asks for an OAuth sign-in, with a new authKey */
    protected OAuthRequiredException signInRequired(Uri uri, IOException cause) {
        OAuthRequiredException e = new OAuthRequiredException(this, uri, cause.getMessage(), UUID.randomUUID() + "-" + UUID.randomUUID());
        e.initCause(cause);
        return e;
    }

    /**
     * @param authKey the OAuthRequiredException's key: OAuth 2 sends it as the state and as the
     *                (plain) PKCE code challenge
     * @return the page where the user grants access; called on a worker thread, so that OAuth 1
     * can fetch its request token here
     */
    public Uri authorizeUri(String authKey) throws IOException {
        Uri.Builder page = Uri.parse(authorizeUrl()).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", clientId())
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("state", authKey)
                .appendQueryParameter("code_challenge", authKey)
                .appendQueryParameter("code_challenge_method", "plain");
        if (scope() != null)
            page.appendQueryParameter("scope", scope());
        return page.build();
    }

    /**
     * Completes the sign-in with a key. By default the OAuth 2 code (key) is exchanged at the token
     * endpoint with the authKey (extra) as its verifier; a claim without one (claimKey) has nothing
     * to exchange. A user name and password source tries the name (key) and password (extra).
     *
     * @param store whether the key is kept with the bookmarks
     * @return the granted key, or null
     */
    public Key signIn(BackgroundTask task, String key, Object extra, boolean store) throws IOException {
        if (extra == null)
            return null;
        FormBody body = new FormBody.Builder().add("grant_type", "authorization_code").add("code", key)
                .add("client_id", clientId()).add("redirect_uri", REDIRECT_URI)
                .add("code_verifier", extra.toString()).build();
        Token token;
        try (Response response = executePost(tokenUrl(), body, null)) {
            checkResponse(response);
            token = gson.fromJson(response.body().charStream(), Token.class);
        }
        if (token == null || token.access_token == null)
            throw new IllegalResponseException();
        return granted(new Key(token.access_token, token.refresh_token), store);
    }

    /** @return the key, kept with the bookmarks when store is set */
    protected final Key granted(Key key, boolean store) {
        if (store) {
            this.key = key;
            wq.getInstance().bookmarks.dirty = true;
        }
        return key;
    }

    /** Uses a granted key */
    public abstract void useKey(Key key);
}
