package com.dorvinex.analysis.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import app.resources2.XmlRes;

/**
 * The settings (xml settings); started with key_launch_engine_options it opens at the engine
 * options.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(XmlRes.settings);
        if (getIntent().getBooleanExtra("key_launch_engine_options", false)) {
            setPreferenceScreen((PreferenceScreen) findPreference("key_engine_options"));
        }
    }
}
