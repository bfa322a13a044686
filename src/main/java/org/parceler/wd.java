package org.parceler;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.sources.DropboxSource;

/**
 * Setup of the Dropbox: its button loads the root, which asks the user to sign in when the app
 * holds no token yet; the root, named after the account, then goes to the hosting activity
 */
public class wd extends vz {

    @Override
    protected String a(Context context) {
        return context.getString(R.string.dropbox_signin_hint);
    }

    @Override
    protected String b() {
        return null;
    }

    @Override
    protected Uri a(String path) {
        return DropboxSource.ROOT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((Button) view.findViewById(R.id.idAddBtn)).setText(R.string.signin_button);
        return view;
    }
}
