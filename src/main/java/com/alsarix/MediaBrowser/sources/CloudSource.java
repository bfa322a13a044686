package com.alsarix.MediaBrowser.sources;

import android.content.Context;
import android.net.Uri;

import com.alsarix.MediaBrowser.MediaBrowserApp;

import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;
import com.alsarix.MediaBrowser.core.MediaSourceBase;

import org.parceler.HeaderList;
import org.parceler.LoadRequest;
import org.parceler.MediaItem;
import org.parceler.MediaFolder;
import org.parceler.SignInSource;
import org.parceler.BackgroundTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Function;

import okhttp3.Response;

/**
 * A cloud service's files, signed in with an access token (OAuth 2 unless the service says
 * otherwise). Its Uris name the folders and files by their path, with the service's id of the item
 * in the parameter "id"; the root, SCHEME:///, has none and is named after the account. A token
 * that the service refuses asks for sign-in again.
 */
public abstract class CloudSource<A> extends SignInSource {
    /** The access token, or null before sign-in */
    protected String token;
    /** The service's API, signed in with the token, or null */
    protected A api;
    private final int name, clientId;
    private final String authorizeUrl, tokenUrl, scope;
    private final Connector<A> connector;
    private final Function<A, String> accountName;

    /** Signs in to a service's API with a token */
    protected interface Connector<A> {
        A connect(String token) throws IOException;
    }

    /**
     * @param name        the service's name (a string resource)
     * @param clientId    the app's client id at the service (a string resource), 0 for none
     * @param accountName gives the name of the account that the API signed in to
     */
    protected CloudSource(String sortKey, int name, String authorizeUrl, String tokenUrl, int clientId, String scope,
                          Connector<A> connector, Function<A, String> accountName) {
        super(sortKey);
        this.name = name;
        this.authorizeUrl = authorizeUrl;
        this.tokenUrl = tokenUrl;
        this.clientId = clientId;
        this.scope = scope;
        this.connector = connector;
        this.accountName = accountName;
    }

    @Override
    public String getName(Context context) {
        return context.getString(name);
    }

    @Override
    protected String authorizeUrl() {
        return authorizeUrl;
    }

    @Override
    protected String tokenUrl() {
        return tokenUrl;
    }

    @Override
    protected String clientId() {
        return clientId == 0 ? null : MediaBrowserApp.getAppContext().getString(clientId);
    }

    @Override
    public String scope() {
        return scope;
    }

    /** Signs in to the service's API with the token, once; @return the account's name */
    protected synchronized String connect() throws IOException {
        if (api == null)
            api = connector.connect(token);
        return accountName.apply(api);
    }

    /** Forgets the API that the token signed in to */
    protected synchronized void disconnect() {
        api = null;
    }

    /** Adds the children of the folder with the id (null for the root), all of their pages */
    protected abstract void list(MediaFolder folder, String id, LoadRequest request) throws IOException;

    /** @return the URL of a picture of the item no larger than the size, or of its content (size 0) */
    protected abstract String url(String id, int size);

    @Override
    public synchronized void useKey(Key key) {
        token = key.a;
        disconnect();
    }

    /** @return the error that asks the user to sign in again for the Uri */
    protected MediaItemNotFoundException signIn(Uri uri, IOException cause) {
        disconnect();
        return signInRequired(uri, cause);
    }

    /** Signs in; without a token or with a refused one a sign-in is asked for */
    private String account(Uri uri) throws IOException {
        try {
            if (token == null)
                throw new InvalidTokenException();
            return connect();
        } catch (InvalidTokenException e) {
            throw signIn(uri, e);
        }
    }

    @Override
    public MediaFolder listChildren(BackgroundTask task, Uri uri, LoadRequest request, boolean refresh) throws IOException {
        String account = account(uri);
        String id = uri.getQueryParameter("id");
        MediaFolder folder = new MediaFolder(this, uri, id == null ? account : uri.getLastPathSegment(), 0);
        try {
            list(folder, id, request);
        } catch (InvalidTokenException e) {
            throw signIn(uri, e);
        }
        folder.dirty = false;
        sortItems(folder.children, request);
        return folder;
    }

    /** Adds a child, a folder or media of the types that the request asks for */
    protected void add(MediaFolder folder, LoadRequest request, boolean isFolder, String name, String id, int format, long time) {
        Uri uri = folder.uri.buildUpon().clearQuery().appendPath(name).appendQueryParameter("id", id).build();
        if (isFolder)
            folder.addChild(new MediaFolder(this, uri, name, time));
        else if ((format & request.types) != 0)
            folder.addChild(new MediaItem(this, uri, name, format, time));
    }

    /** Opens the content (maxSize 0), or for a thumbnail (flags with 2) or a video a picture no larger than maxSize */
    @Override
    public InputStream openStream(BackgroundTask task, MediaItem item, int maxSize, int flags) throws IOException {
        if (item.isFolder())
            return null;
        account(item.uri);
        HeaderList headers = new HeaderList();
        headers.addHeader("Authorization", "Bearer " + token);
        Response response = executeGet(url(item.uri.getQueryParameter("id"), (flags & 2) != 0 || item.hasAnyType(2 | 32) ? maxSize : 0), headers);
        try {
            checkResponse(response);
        } catch (InvalidTokenException e) {
            throw signIn(item.uri, e);
        }
        return response.body().byteStream();
    }
}
