package org.parceler;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;
import com.alsarix.MediaBrowser.core.auth.UsernamePasswordAuthException;
import com.alsarix.MediaBrowser.protocols.ZenfolioAPI.PhotoResultType;
import com.alsarix.MediaBrowser.protocols.ZenfolioAPI.UserResultType;
import com.alsarix.MediaBrowser.protocols.ZenfolioAPI.ZModel;
import com.alsarix.MediaBrowser.protocols.ZenfolioAPI.ZenfolioAPI;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

/**
 * The Zenfolio source: the user's groups and photo sets as folders, their photos as media. Its Uris
 * are zenfolio://LOGIN/PATH, the path empty for the user's root, g + id for a group, s + id for a
 * photo set and p + id for a photo. The login name and password are its key (SignInSource.Key),
 * which the home screen keeps with the bookmarks; the setup hands them over once in the user info
 * of the root's Uri (zenfolio://PASSWORD@LOGIN/), and they are tried before the root is added.
 */
public class xf extends SignInSource {
    /** The root of the source's Uris */
    public static final Uri ROOT = Uri.parse("zenfolio://");
    /** Size codes of the photo URLs: large thumbnail, XX large */
    private static final int SIZE_THUMBNAIL = 11, SIZE_FULL = 6;

    /** The API signed in with the key signedIn */
    private ZenfolioAPI api;
    private Key signedIn;

    public xf() {
        super("sort_zenfolio");
    }

    /** @return the Uri of the user's root with the password that the setup hands over */
    public static Uri rootUri(Uri root, String login, String password) {
        return root.buildUpon().encodedAuthority(Uri.encode(password) + "@" + Uri.encode(login)).path("/").build();
    }

    @Override
    public String getName(Context context) {
        return "Zenfolio";
    }

    /** @return the login name of the bookmark's Uri, shown as its properties */
    @Override
    public Bundle getSettings(Uri uri) {
        Bundle settings = new Bundle();
        settings.putString(MediaBrowserApp.getAppContext().getString(R.string.zenfolio_login_name), Uri.decode(uri.getHost()));
        return settings;
    }

    /** Signs in with the login name and password; @return the key, kept with the bookmarks when store is set */
    @Override
    public Key signIn(BackgroundTask task, String login, Object password, boolean store) throws IOException {
        if (password == null || password.toString().isEmpty())
            throw new IOException(MediaBrowserApp.getAppContext().getString(R.string.error_invalid_username));
        ZenfolioAPI tried = new ZenfolioAPI(login, password.toString());
        tried.currentUser = result(tried, tried.request("LoadPrivateProfile"), new UserResultType(tried));
        Key key = granted(new Key(login, password.toString()), store);
        synchronized (this) {
            api = tried;
            signedIn = key;
        }
        return key;
    }

    /** The next request signs in with the key (api()) */
    @Override
    public void useKey(Key key) {
    }

    /** @return the API signed in with the key; without a key or with a refused one, the user is asked for them */
    private synchronized ZenfolioAPI api(Uri uri) throws IOException {
        String refused = MediaBrowserApp.getAppContext().getString(R.string.error_invalid_username);
        Key key = this.key;
        try {
            if (key == null)
                throw new IOException(refused);
            if (api == null || signedIn != key) {
                signIn(null, key.a, key.b, false);
                signedIn = key;
            }
            api.renewTokenIfExpired();
            return api;
        } catch (IOException e) {
            throw refused.equals(e.getMessage()) ? new UsernamePasswordAuthException(this, uri, refused) : e;
        }
    }

    private static <T> T result(ZenfolioAPI api, Response response, TypeToken<ZModel.ZenfolioJSonResult<T>> type) throws IOException {
        try (Response r = response) {
            ZModel.ZenfolioJSonResult<T> reply = api.gson.fromJson(r.body().charStream(), type.getType());
            ZenfolioAPI.checkResult(reply);
            return reply.result;
        }
    }

    private static long id(Uri uri) {
        return Long.parseLong(uri.getLastPathSegment().substring(1));
    }

    /**
     * Lists the user's root (the group hierarchy), a group or a photo set. The setup's password in
     * the Uri is tried first, and the root comes back without it. A password-protected group or
     * photo set comes without its content until its password is on the keyring:
     * ProtectedFolderException then asks for it.
     */
    @Override
    public MediaFolder listChildren(BackgroundTask task, Uri uri, LoadRequest request, boolean refresh) throws IOException {
        if (uri.getEncodedUserInfo() != null) {
            signIn(task, Uri.decode(uri.getHost()), Uri.decode(uri.getEncodedUserInfo()), true);
            uri = uri.buildUpon().encodedAuthority(uri.getHost()).build();
        }
        ZenfolioAPI api = api(uri);
        String segment = uri.getLastPathSegment();
        ZModel.GroupElement element;
        ZModel.GroupElement[] elements = null;
        ZModel.Photo[] photos = null;
        if (segment == null) {
            ZModel.Group root = result(api, api.request("LoadGroupHierarchy", api.currentUser.loginName), new TypeToken<ZModel.ZenfolioJSonResult<ZModel.Group>>() {
            });
            root.title = api.getDisplayName();
            element = root;
            elements = root.elements;
        } else if (segment.startsWith("g")) {
            ZModel.Group group = api.loadGroup(id(uri), "Level1", true);
            element = group;
            elements = group.elements;
        } else {
            ZModel.PhotoSet set = api.loadPhotoSet(id(uri), "Level1", true);
            element = set;
            photos = set.photos;
        }
        if (elements == null && photos == null)
            throw new ZenfolioAPI.ProtectedFolderException(this, uri, element.title, request, element.accessDescriptor.realmId);

        MediaFolder folder = new MediaFolder(this, uri, element.title, 0);
        if (elements != null)
            for (ZModel.GroupElement child : elements)
                folder.addChild(new MediaFolder(this, uri.buildUpon().path("/" + (child.isGroup() ? "g" : "s") + child.id).build(), child.title, 0));
        if (photos != null)
            for (ZModel.Photo photo : photos) {
                int format = formatOfFileName(photo.fileName);
                if ((format & request.types) != 0)
                    folder.addChild(new MediaItem(this, uri.buildUpon().path("/p" + photo.id).build(), photo.fileName, format, 0));
            }
        folder.dirty = false;
        sortItems(folder.children, request);
        return folder;
    }

    /** Opens a photo at full size, or its thumbnail (flag 2), from its UrlHost, UrlCore and the size code */
    @Override
    public InputStream openStream(BackgroundTask task, MediaItem item, int maxSize, int flags) throws IOException {
        if (item.isFolder())
            return null;
        ZenfolioAPI api = api(item.uri);
        ZModel.Photo photo = result(api, api.request("LoadPhoto", id(item.uri), "Level1"), new PhotoResultType(api));
        Response response = executeGet("https://" + photo.urlHost + photo.urlCore + "-" + ((flags & 2) != 0 ? SIZE_THUMBNAIL : SIZE_FULL) + ".jpg", api.headers);
        checkResponse(response);
        return response.body().byteStream();
    }

    /**
     * Asks for the password of a protected group, puts it on the account's keyring and loads again
     *
     * @return whether the error is a protected group's, for which the password is asked
     */
    public static boolean askGroupPassword(final Activity host, MediaItemNotFoundException error, final SignInHost.Retry listener) {
        if (!(error instanceof ZenfolioAPI.ProtectedFolderException))
            return false;
        final ZenfolioAPI.ProtectedFolderException protectedGroup = (ZenfolioAPI.ProtectedFolderException) error;
        final EditText password = new EditText(host);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new DialogBuilder(host).setMessage(host.getString(R.string.zenfolio_group_password, protectedGroup.getMessage())).setView(password)
                .addCloseButton(android.R.string.cancel).addConfirmButton(android.R.string.ok, (dialog, which) -> {
                    final String text = password.getText().toString();
                    MediaBrowserApp.startTask(new BackgroundTask(null, null) {
                        @Override
                        public Object doInBackground(Object[] params) throws IOException {
                            return ((xf) protectedGroup.sourceFactory).api(protectedGroup.uri).addKeyringKey(protectedGroup.folderId, text);
                        }

                        @Override
                        public void onFinished(Object unused, Object added, Throwable e) {
                            if (e == null)
                                listener.retry();
                            else
                                Toast.makeText(host, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }, null);
                }).show();
        return true;
    }
}
