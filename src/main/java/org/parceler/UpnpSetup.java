/*
 * Shows the add-source form for a UPnP server, and lets the user fill in the address by tapping
 * one of the servers found on the network. Discovery runs as a background task that starts when
 * the view is made. Its result is a list of name and address pairs. It replaces the searching text
 * with either the pick hint or the none-found hint, and adds one button for each server. A tap on
 * a button writes that server's address into the path field and presses the add button, so a
 * picked server goes the same way as an address the user typed.
 */
package org.parceler;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.sources.SourceAddressSetup;
import com.alsarix.MediaBrowser.sources.UpnpSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Setup of a UPnP/DLNA media server: the servers found on the network are listed by name, and the
 * one that the user picks is added with its root; its address may also be entered.
 */
public class UpnpSetup extends SourceAddressSetup {
    public UpnpSetup() {
        super("upnp://");
    }

    @Override
    protected String getDescription(Context context) {
        return context.getString(R.string.upnp_searching);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is cast to ViewGroup because the server buttons are added to it directly.
        final ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        MediaBrowserApp.startTask(new BackgroundTask(null, null) {
            /** @return the name and address (after upnp://) of each server found */
            @Override
            public Object doInBackground(Object[] params) throws IOException {
                List<String[]> found = new ArrayList<>();
                for (String location : UpnpSource.discover())
                    found.add(new String[]{UpnpSource.describe(location)[0], location.replaceFirst("^http://", "")});
                return found;
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onFinished(Object listener, Object result, Throwable error) {
                // A failed search gives a null result, which is shown the same as finding no
                // servers; the error itself is neither logged nor shown.
                List<String[]> found = result == null ? new ArrayList<String[]>() : (List<String[]>) result;
                ((TextView) view.findViewById(R.id.idDescription)).setText(found.isEmpty() ? R.string.upnp_none_found : R.string.upnp_pick);
                for (final String[] server : found) {
                    Button pick = new Button(view.getContext());
                    pick.setText(server[0]);
                    pick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((EditText) view.findViewById(R.id.idPath)).setText(server[1]);
                            // Clicking through the add button reuses its whole path, including the
                            // trim and the load in SourceSetup.
                            view.findViewById(R.id.idAddBtn).performClick();
                        }
                    });
                    // Every button is inserted at index 1, just after the first child, so the
                    // servers appear in the reverse of the order found.
                    view.addView(pick, 1);
                }
            }
        }, null);
        return view;
    }
}
