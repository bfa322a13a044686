package com.alsarix.MediaBrowser.core.activity;

import android.content.Context;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of all the app's activities, with helpers for the theme's attributes.
 */
public abstract class MyAppCompatActivity extends AppCompatActivity {

    /**
     * Checks that the current theme sets the attribute
     *
     * @throws IllegalStateException if it doesn't
     */
    public static TypedValue checkThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            throw new IllegalStateException("Theme attribute missing: " + context.getResources().getResourceName(attr));
        }
        return value;
    }

    /**
     * @return the colour that the current theme sets for the attribute
     */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = checkThemeAttribute(context, attr);
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }
}
