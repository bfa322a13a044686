/*
 * Drives the password dialog that appears when a PasswordSource listing fails while
 * AddMediaSourceActivity loads it. While the source has no key, listing throws
 * UsernamePasswordAuthException, and a dialog is shown. answer waits for that dialog, fills its
 * first two text fields, presses a button and clears the record of dialogs. A wrong password
 * should give the invalid user name toast and another dialog, and the right one should finish the
 * activity with the root URI as its result. Cancelling should show the exception's message as a
 * toast and leave no dialog.
 */
package org.parceler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.alsarix.MediaBrowser.AddMediaSourceActivity;
import com.alsarix.MediaBrowser.Background;
import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.auth.UsernamePasswordAuthException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** The user name and password sign-in that SignInController runs for a source that asks for it */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** A source that lists its root only for the user name and password it accepts */
    static class PasswordSource extends SignInSource {
        PasswordSource() {
            super("sort_vault");
        }

        @Override
        public String getName(Context context) {
            return "Vault";
        }

        @Override
        public MediaFolder listChildren(BackgroundTask task, Uri uri, LoadRequest request, boolean refresh) throws UsernamePasswordAuthException {
            // Until a key is set, every listing fails, which is what brings up the dialog in both
            // tests.
            if (key == null)
                throw new UsernamePasswordAuthException(this, uri, "Vault wants a password");
            // The folder is titled by key.a; the first test expects that to be the user name
            // typed, ann.
            return new MediaFolder(this, uri, key.a, 0);
        }

        @Override
        public InputStream openStream(BackgroundTask task, MediaItem item, int maxSize, int flags) {
            return null;
        }

        @Override
        public Key signIn(BackgroundTask task, String user, Object password, boolean store) {
            // Any user name passes, but only the password "secret" does; equals is called on the
            // literal, so a null or non-String password gives null, which counts as a failed
            // sign-in.
            return "secret".equals(password) ? granted(new Key(user, "secret"), store) : null;
        }

        @Override
        public void useKey(Key key) {
        }
    }

    private static void fields(View view, List<EditText> found) {
        // Walks the tree depth first in child order, so the fields are found in layout order;
        // answer relies on the user name field coming before the password field.
        if (view instanceof EditText)
            found.add((EditText) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                fields(((ViewGroup) view).getChildAt(i), found);
    }

    /** Fills in the dialog that asks for the password and presses the button */
    private static void answer(String user, String password, int button) {
        AlertDialog dialog = Background.waitFor(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        List<EditText> found = new ArrayList<>();
        fields(dialog.getWindow().getDecorView(), found);
        found.get(0).setText(user);
        found.get(1).setText(password);
        dialog.getButton(button).performClick();
        // Without the reset, the next wait would return this dialog, which has already been
        // answered, instead of the one that follows it.
        ShadowDialog.reset();
    }

    @Test
    public void aPasswordSourceAsksUntilItsPasswordIsRightThenLoadsAgain() {
        AddMediaSourceActivity activity = Robolectric.buildActivity(AddMediaSourceActivity.class).setup().get();
        Uri root = Uri.parse("vault:///");
        new PasswordSource().load(activity, root, LoadRequest.DEFAULT, activity);
        answer("ann", "guess", DialogInterface.BUTTON_POSITIVE);
        // The second dialog must appear before the toast is checked, so the failed attempt is
        // known to be handled.
        Background.waitFor(() -> ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.error_invalid_username), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        answer("ann", "secret", DialogInterface.BUTTON_POSITIVE);
        // The lambda yields null until the activity is finishing.
        Background.waitFor(() -> activity.isFinishing() ? true : null);
        // The result intent carries the loaded URI as a string under "MediaItem.Uri".
        assertEquals("vault:///", shadowOf(activity).getResultIntent().getStringExtra("MediaItem.Uri"));
        assertEquals("ann", MediaBrowserApp.mediaItemCache.get(-1, root).title); // named after the user
    }

    @Test
    public void cancellingThePasswordLoadsNothingAndShowsTheError() {
        AddMediaSourceActivity activity = Robolectric.buildActivity(AddMediaSourceActivity.class).setup().get();
        new PasswordSource().load(activity, Uri.parse("vault:///"), LoadRequest.DEFAULT, activity);
        // The correct password is typed, but the negative button must still sign nothing in.
        answer("ann", "secret", DialogInterface.BUTTON_NEGATIVE);
        Background.waitFor(() -> ShadowToast.getTextOfLatestToast());
        assertEquals("Vault wants a password", ShadowToast.getTextOfLatestToast());
        // No dialog remains, because answer cleared the record and cancelling opens no new one.
        assertTrue(!activity.isFinishing() && ShadowDialog.getLatestDialog() == null);
    }
}
