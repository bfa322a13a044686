package com.alsarix.MediaBrowser;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. From the browser's menu it shows all sections; with the action "player"
 * (from the viewer's overlay) only the player section.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MediaBrowserApp.initialize(this);
        setTheme(MediaBrowserApp.isLightTheme() ? android.R.style.Theme_Material_Light : android.R.style.Theme_Material);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_player);
        if (!"player".equals(getIntent().getAction())) {
            addPreferencesFromResource(R.xml.pref_general);
        }
    }
}
