package com.dorvinex.common.ui;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvinex.analysis.R;

/**
 * Base of the app's screens: reads the dark theme setting and applies the dark theme with it.
 */
public class CommonActivity extends AppCompatActivity {
    protected boolean darkTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        darkTheme = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_dark_theme", false);
        if (darkTheme) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
    }
}
