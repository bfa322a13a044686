/*
 * Stores a time of day as an "HH:mm" string, edited in a dialog holding a 24-hour TimePicker. The
 * summary shows the next time that moment occurs, formatted with the device's time format. The
 * value is read on initialization, pushed into the picker when the dialog is bound, and written
 * back only on a positive close that the change listener accepts.
 */
package com.alsarix.MediaBrowser.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.alsarix.MediaBrowser.MediaBrowserApp;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimePreference extends DialogPreference {
    private TimePicker timePicker;
    private String value;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setPositiveButtonText("Set");
        this.setNegativeButtonText("Cancel");
    }

    /**
     * Returns epoch milliseconds for the next occurrence of the given time. If that time has
     * already passed today, it rolls to tomorrow. Null input, or input without exactly one colon,
     * gives 0; non-numeric parts throw NumberFormatException.
     */
    public static long parseTime(String value) {
        if(value == null) return 0;
        String[] temp = value.split(":");
        if(temp.length != 2) return 0;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(temp[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(temp[1]));
        c.set(Calendar.SECOND, 0);
        if (c.getTimeInMillis() < System.currentTimeMillis())
            // Time already elapsed then set next day
            c.add(Calendar.DATE, 1);
        return c.getTimeInMillis();
    }

    @Override
    public CharSequence getSummary() {
        // A null value passes 0 to Date, so the summary shows the epoch time in the local zone.
        return DateFormat.getTimeFormat(getContext()).format(new Date(parseTime(value)));
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        if(value != null) {
            // This assumes value holds two colon-separated numbers, as written by onDialogClosed.
            String[] temp = value.split(":");
            timePicker.setCurrentHour(Integer.parseInt(temp[0]));
            timePicker.setCurrentMinute(Integer.parseInt(temp[1]));
        }
    }

    @Override
    protected View onCreateDialogView() {
        if (MediaBrowserApp.isLightTheme())
            timePicker = new TimePicker(getContext(), null, android.R.style.Theme_Holo_Light);
        else
            timePicker = new TimePicker(getContext());
        // The picker is forced to 24-hour mode whatever the locale.
        timePicker.setIs24HourView(true);
        return timePicker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if(!positiveResult) return;
        // Locale.ENGLISH keeps the digits ASCII, and %02d pads each field, so 7:5 becomes "07:05".
        String time = String.format(Locale.ENGLISH, "%02d:%02d", timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        if(!callChangeListener(time)) return;
        value = time;
        persistString(value);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if(restorePersistedValue) {
            // With no XML default, a missing persisted value falls back to "00:00".
            if (defaultValue == null) {
                value = getPersistedString("00:00");
            }
            else {
                value = getPersistedString(defaultValue.toString());
            }
        } else {
            // On this path defaultValue must be non-null. The value is only held in memory and not
            // persisted.
            value = defaultValue.toString();
        }
    }
}
