package com.alsarix.MediaBrowser.sources;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.R;

/**
 * Setup of a network share: its address after the root, and the user name and password that open
 * it, which the Uri keeps as its user-info (user:password@)
 */
public abstract class ShareSetup extends SourceAddressSetup {
    private EditText userView;
    private EditText passwordView;

    protected ShareSetup(String root) {
        super(root);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        View credentials = inflater.inflate(R.layout.share_credentials, view, false);
        view.addView(credentials, view.getChildCount() - 1); // above the add button
        userView = credentials.findViewById(R.id.idUser);
        passwordView = credentials.findViewById(R.id.idPassword);
        return view;
    }

    @Override
    protected Uri uriOf(String path) {
        String user = userView.getText().toString().trim();
        if (user.isEmpty())
            return super.uriOf(path);
        return super.uriOf(Uri.encode(user) + ":" + Uri.encode(passwordView.getText().toString()) + "@" + path);
    }

    /** @return the user name and password that the Uri keeps, or null when it has none */
    public static String[] credentials(Uri uri) {
        String userInfo = uri.getUserInfo();
        if (userInfo == null)
            return null;
        int colon = userInfo.indexOf(':');
        return colon < 0 ? new String[]{userInfo, ""} : new String[]{userInfo.substring(0, colon), userInfo.substring(colon + 1)};
    }

    /** @return the server and the user name of the share's Uri, shown as its bookmark's properties */
    public static Bundle settings(Uri uri) {
        Context context = MediaBrowserApp.getAppContext();
        String[] credentials = credentials(uri);
        Bundle settings = new Bundle();
        settings.putString(context.getString(R.string.share_server), uri.getEncodedAuthority().substring(uri.getEncodedAuthority().indexOf('@') + 1));
        settings.putString(context.getString(R.string.share_user), credentials == null ? "" : credentials[0]);
        return settings;
    }

    /** @return the Uri without the password of its user-info, which Properties and Share show */
    public static Uri withoutPassword(Uri uri) {
        String userInfo = uri.getEncodedUserInfo();
        int colon = userInfo == null ? -1 : userInfo.indexOf(':');
        return colon < 0 ? uri : uri.buildUpon().encodedAuthority(userInfo.substring(0, colon) + uri.getEncodedAuthority().substring(userInfo.length())).build();
    }
}
