package com.raldatro.notes;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The settings of the settings tab, as a screen of its own.
 */
public class Settings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_settings);

        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.settings, new SettingsPrefFragment()).commit();
    }
}
