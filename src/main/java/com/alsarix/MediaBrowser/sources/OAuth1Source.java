package com.alsarix.MediaBrowser.sources;

import android.content.Context;
import android.net.Uri;

import com.alsarix.MediaBrowser.MediaBrowserApp;

import org.parceler.OAuth1Signer;
import org.parceler.LoadRequest;
import org.parceler.MediaItem;
import org.parceler.MediaFolder;
import org.parceler.SignInSource;
import org.parceler.BackgroundTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;

/**
 * A source that signs in with OAuth 1.0a, every request signed by OAuth1Signer: authorizeUri
 * fetches a request token and names the page where the user grants it; the verifier of the
 * redirect and the request token make the access token (signIn), which is kept with the bookmarks
 * (key a = token, b = its secret). A request that the server refuses (401, 403) asks for sign-in
 * again.
 *
 * @param <A> the service's API, signed in with the access token
 */
public abstract class OAuth1Source<A> extends SignInSource {
    /** Resource strings: the name, the consumer key and its secret */
    private final int name, consumerKey, consumerSecret;
    private final String requestTokenUrl, authorizeUrl, accessTokenUrl;
    /** The request tokens of the sign-ins under way (token and secret, as the server sent them), by authKey */
    private final Map<String, Uri> requests = new ConcurrentHashMap<>();
    private Key token;
    private A api;

    /** @param name, consumerKey, consumerSecret resource strings */
    protected OAuth1Source(String sortKey, int name, int consumerKey, int consumerSecret, String requestTokenUrl, String authorizeUrl, String accessTokenUrl) {
        super(sortKey);
        this.name = name;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.requestTokenUrl = requestTokenUrl;
        this.authorizeUrl = authorizeUrl;
        this.accessTokenUrl = accessTokenUrl;
    }

    @Override
    public String getName(Context context) {
        return context.getString(name);
    }

    protected String consumerKey() {
        return MediaBrowserApp.getAppContext().getString(consumerKey);
    }

    protected String consumerSecret() {
        return MediaBrowserApp.getAppContext().getString(consumerSecret);
    }

    /** @return the API signed in with the token; it throws InvalidTokenException when the server refuses the token */
    protected abstract A connect(String token, String tokenSecret) throws IOException;

    /** Lists a collection */
    protected abstract MediaFolder list(BackgroundTask task, A api, Uri uri, LoadRequest request) throws IOException;

    /** @return the URL of the item's picture no larger than maxSize, or of its content; null for a folder */
    protected abstract String url(A api, MediaItem item, int maxSize) throws IOException;

    @Override
    public Uri authorizeUri(String authKey) throws IOException {
        Uri request = fetchToken(Uri.parse(requestTokenUrl).buildUpon().appendQueryParameter("oauth_callback", REDIRECT_URI), null);
        requests.put(authKey, request);
        return Uri.parse(authorizeUrl).buildUpon().appendQueryParameter("oauth_token", request.getQueryParameter("oauth_token")).build();
    }

    /** Exchanges the request token of the sign-in (authKey) and the verifier for the access token */
    @Override
    public Key signIn(BackgroundTask task, String verifier, Object authKey, boolean store) throws IOException {
        Uri request = authKey == null ? null : requests.remove(authKey);
        if (request == null)
            return null;
        Uri access = fetchToken(Uri.parse(accessTokenUrl).buildUpon().appendQueryParameter("oauth_token", request.getQueryParameter("oauth_token"))
                .appendQueryParameter("oauth_verifier", verifier), request.getQueryParameter("oauth_token_secret"));
        return granted(new Key(access.getQueryParameter("oauth_token"), access.getQueryParameter("oauth_token_secret")), store);
    }

    /** @return the token and its secret that the signed request answers with, as the query of a Uri */
    private Uri fetchToken(Uri.Builder url, String tokenSecret) throws IOException {
        try (Response response = executeGet(OAuth1Signer.sign(url, consumerKey(), consumerSecret(), tokenSecret), null)) {
            checkResponse(response);
            Uri answer = Uri.parse("?" + response.body().string());
            if (answer.getQueryParameter("oauth_token") == null || answer.getQueryParameter("oauth_token_secret") == null)
                throw new IllegalResponseException();
            return answer;
        }
    }

    @Override
    public synchronized void useKey(Key key) {
        token = key;
        api = null;
    }

    private synchronized A api() throws IOException {
        if (api == null)
            api = connect(token == null ? null : token.a, token == null ? null : token.b);
        return api;
    }

    @Override
    public MediaFolder listChildren(BackgroundTask task, Uri uri, LoadRequest request, boolean refresh) throws IOException {
        try {
            MediaFolder folder = list(task, api(), uri, request);
            folder.dirty = false;
            sortItems(folder.children, request);
            return folder;
        } catch (InvalidTokenException e) {
            throw signInRequired(uri, e);
        }
    }

    @Override
    public InputStream openStream(BackgroundTask task, MediaItem item, int maxSize, int flags) throws IOException {
        try {
            String url = url(api(), item, maxSize);
            if (url == null)
                return null;
            Response response = executeGet(url, null);
            checkResponse(response);
            return response.body().byteStream();
        } catch (InvalidTokenException e) {
            throw signInRequired(item.uri, e);
        }
    }
}
