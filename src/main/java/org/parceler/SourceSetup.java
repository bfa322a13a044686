package org.parceler;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;
import com.alsarix.MediaBrowser.R;

/**
 * Setup of a new source on the add-source screen: the user confirms the source's folder, which is
 * then loaded and handed to the hosting activity's CollectionLoader.Listener callback.
 */
public abstract class SourceSetup extends Fragment {
    private EditText pathView;

    /** @return the text that explains the source */
    protected abstract String getDescription(Context context);

    /** @return the path that the user may change, or null when there is nothing to choose */
    protected abstract String getInitialPath();

    /** @return the Uri of the folder with the path that the user entered */
    protected abstract Uri uriOf(String path);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_source, container, false);
        ((TextView) view.findViewById(R.id.idDescription)).setText(getDescription(inflater.getContext()));
        pathView = view.findViewById(R.id.idPath);
        String path = getInitialPath();
        if (path == null)
            pathView.setVisibility(View.GONE);
        else
            pathView.setText(path);
        view.findViewById(R.id.idAddBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = uriOf(pathView.getText().toString().trim());
                try {
                    wq.sourceFor(uri).load(getActivity(), uri, LoadRequest.DEFAULT, (CollectionLoader.Listener) getActivity());
                } catch (java.lang.InstantiationException e) {
                    ((CollectionLoader.Listener) getActivity()).onLoadFailed(new MediaItemNotFoundException(null, uri, e.getMessage()), LoadRequest.DEFAULT);
                }
            }
        });
        return view;
    }
}
