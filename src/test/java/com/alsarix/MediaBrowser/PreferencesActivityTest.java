/*
 * Robolectric tests of the settings screen, each building PreferencesActivity through open with an
 * intent whose action picks which sections load, then driving it as a user would. tap finds a
 * preference's row in the activity's list and clicks it, then idles the main looper so the dialog
 * the click opens exists before a test reads ShadowDialog's latest dialog. Stored values are read
 * back from the default SharedPreferences that prefs returns and compared with the summaries and
 * view text on screen. find walks a view tree depth first to reach widgets that the tests take by
 * type rather than by id, such as the interval bar and the time picker.
 */
package com.alsarix.MediaBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alsarix.MediaBrowser.preferences.TimePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Utils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    /** Opens the settings with the intent of the browser's menu (action null) or of the viewer ("player") */
    private PreferencesActivity open(String action) {
        // Only the action differs between the two entry points; a null action gives an intent with
        // no action at all.
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), PreferencesActivity.class);
        // setup takes the activity through create, start, post-create, resume and visible, so the
        // preference screen is inflated and its list filled before any key is looked up.
        return Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Taps the preference's row, as the user does to open its dialog */
    private void tap(PreferencesActivity activity, Preference preference) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are compared by identity, so only the very Preference object given is clicked;
            // if it is not among the list's items, nothing is clicked.
            if (list.getItemAtPosition(i) == preference) list.performItemClick(null, i, i);
        }
        // Runs the work the click posted, so the dialog it opens is the latest one when tap
        // returns.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the first view, the root included, that is an instance of the type, visiting
     * children in index order, or null when the subtree holds none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void browserMenuOpensAllSections() {
        PreferencesActivity activity = open(null);
        // The key is passed as the message, so a failing assertion names the missing preference.
        for (String key : new String[] {"player", "browser", "general", "animation_speed", "folders_per_row_v", "folders_per_row_h", "light_theme"}) {
            assertNotNull(key, activity.findPreference(key));
        }
    }

    @Test
    public void viewerOpensThePlayerSection() {
        PreferencesActivity activity = open("player");
        assertNotNull(activity.findPreference("metatdata_field5"));
        // The player intent loads only the player section, so the keys of the other sections are
        // absent.
        assertNull(activity.findPreference("browser"));
        assertNull(activity.findPreference("general"));
    }

    @Test
    public void listChoicesAreStoredUnderTheirKeysAndShownAsSummary() {
        PreferencesActivity activity = open("player");
        // Each row holds the key, the index to click in the list dialog, the string expected in
        // storage and the summary expected on screen; the first row clicks item 6 and expects
        // KENBURNS stored and Ken Burns shown.
        String[][] choices = {{"animation_style", "6", "KENBURNS", "Ken Burns"}, {"picture_frame_style2", "1", "WHITE", "White"},
                {"image_effect_style", "2", "SEPIA", "Sepia"}, {"metatdata_field1", "3", "camera", "Camera"}};
        for (String[] choice : choices) {
            Preference preference = activity.findPreference(choice[0]);
            tap(activity, preference);
            int index = Integer.parseInt(choice[1]);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
            // Idled so that the work the click posts has run before the stored value is read.
            ShadowLooper.idleMainLooper();
            assertEquals(choice[2], prefs().getString(choice[0], null));
            // The summary is read from the same Preference that was tapped, so the screen must
            // update it when the value changes.
            assertEquals(choice[3], preference.getSummary().toString());
        }
    }

    @Test
    public void intervalChooserStoresItsBarsValueFormattedAndTheDpadMovesIt() {
        // A stored value that is no number does not stop the settings from opening
        prefs().edit().putString("animation_speed", "fast").commit();
        PreferencesActivity activity = open("player");
        View list = activity.getListView();
        // The first SeekBar among the list's rows is taken to be the interval chooser.
        SeekBar bar = find(list, SeekBar.class);
        // The bar runs over the cube roots 10..40 of 1000..64000 ms: progress 10 is root 20, 8000 ms
        bar.setProgress(10);
        assertEquals("8000", prefs().getString("animation_speed", null));
        TextView value = list.findViewById(R.id.seekBarPrefValue);
        // The label is checked against the app's own formatter and against a literal, so a change
        // to the formatter's output for 8000 ms also fails here.
        assertEquals(Utils.formatDuration(8000, true), value.getText().toString());
        assertEquals("0:08", value.getText().toString());

        // On a TV, D-pad right moves the bar one step: root 21, 9261 ms
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The key event alone, with no call to setProgress, must both store and relabel the new
        // value.
        assertEquals("9261", prefs().getString("animation_speed", null));
        assertEquals(Utils.formatDuration(9261, true), value.getText().toString());
    }

    @Test
    public void timePreferenceStoresHourAndMinuteWithTheTimeAsSummary() {
        PreferencesActivity activity = open("player");
        // The TimePreference is built in code with an empty attribute set and added to the live
        // screen; idling lets the list take up the new row before tap searches it.
        TimePreference time = new TimePreference(activity, Robolectric.buildAttributeSet().build());
        time.setKey("time");
        activity.getPreferenceScreen().addPreference(time);
        ShadowLooper.idleMainLooper();
        tap(activity, time);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(7);
        picker.setMinute(5);
        // Pressing the positive button commits the picker's hour and minute.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Stored zero-padded as hours and minutes: 7 and 5 become 07:05.
        assertEquals("07:05", prefs().getString("time", null));
        // The summary follows the device's time format, so the expected text is built by parsing
        // the stored string with TimePreference.parseTime and formatting it the same way.
        assertEquals(DateFormat.getTimeFormat(activity).format(new Date(TimePreference.parseTime("07:05"))), time.getSummary().toString());
    }
}
