/*
 * Turns the shared add-source form into a Zenfolio login. The path field becomes the login name,
 * and a password field is inserted right after it in the same parent. When the add button is
 * pressed, SourceSetup trims the login and passes it to uriOf. uriOf combines the login with the
 * untrimmed password and the root through xf.rootUri, and SourceSetup then loads the resulting
 * Uri.
 */
package org.parceler;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alsarix.MediaBrowser.R;

/**
 * Setup of a Zenfolio account: the user's login name and password, tried by loading the user's
 * root before it is added
 */
public class ZenfolioSetup extends SourceSetup {
    private Uri root = xf.ROOT;
    private EditText password;

    public static SourceSetup newInstance(Uri root) {
        ZenfolioSetup fragment = new ZenfolioSetup();
        // The root is set only on the fragment object; it is not put in the fragment's arguments.
        fragment.root = root;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        EditText login = view.findViewById(R.id.idPath);
        login.setHint(R.string.zenfolio_login_name);
        password = new EditText(inflater.getContext());
        password.setHint(R.string.zenfolio_password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ViewGroup form = (ViewGroup) login.getParent();
        // Inserting at the login's index plus one keeps the password directly below the login,
        // whatever else the layout holds.
        form.addView(password, form.indexOfChild(login) + 1);
        return view;
    }

    @Override
    protected String getDescription(Context context) {
        return context.getString(R.string.zenfolio_setup);
    }

    @Override
    protected String getInitialPath() {
        // An empty string, not null, keeps the login field visible, because SourceSetup hides the
        // field when this returns null.
        return "";
    }

    @Override
    protected Uri uriOf(String login) {
        // This reads the password field that onCreateView creates, so it may only run once the
        // view exists, as it does from the add button's click.
        return xf.rootUri(root, login, password.getText().toString());
    }
}
