/*
 * Keeps a ListPreference's XML default value in a public field so other code can read it after
 * inflation.
 */
package com.alsarix.MediaBrowser.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class MyListPreference extends ListPreference {
    public Object defaultValue;

    public MyListPreference(Context context) {
        super(context);
    }

    public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyListPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public MyListPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The field stays null until the framework calls this method while reading attributes. It
        // then holds the same object handed back to the framework.
        defaultValue = super.onGetDefaultValue(a, index);
        return defaultValue;
    }
}
