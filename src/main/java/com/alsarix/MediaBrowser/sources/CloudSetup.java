package com.alsarix.MediaBrowser.sources;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alsarix.MediaBrowser.R;

import org.parceler.SourceSetup;

/**
 * Setup of a cloud service: its button loads the service's root, which asks the user to sign in
 * while the app holds no token; the root, named after the account, then goes to the hosting
 * activity
 */
public abstract class CloudSetup extends SourceSetup {
    private final Uri root;
    private final int name;

    protected CloudSetup(Uri root, int name) {
        this.root = root;
        this.name = name;
    }

    @Override
    protected String getDescription(Context context) {
        return context.getString(R.string.cloud_signin_hint, context.getString(name));
    }

    @Override
    protected String getInitialPath() {
        return null;
    }

    @Override
    protected Uri uriOf(String path) {
        return root;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((Button) view.findViewById(R.id.idAddBtn)).setText(R.string.signin_button);
        return view;
    }
}
