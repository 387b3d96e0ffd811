package com.ixmenia.scanpen.scanpen_android;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.ixmenia.scanpen.scanpen_android.Helppers.Global_Strings;

/**
 * Settings screen over res/xml/preferences.xml, stored in the default shared preferences. The
 * voices are those the text-to-speech engine offers, the flash can be changed only when the camera
 * has one, and the analytics switch sets the app-wide opt-out.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        final Global_Strings strings = (Global_Strings) getApplicationContext();

        // Until a voice is chosen here, the voice in use is the one shown.
        ListPreference voices = (ListPreference) findPreference("voice_list");
        voices.setEntries(strings.getValuesList());
        voices.setEntryValues(strings.getValuesList());
        if (voices.getValue() == null) {
            voices.setValue(strings.getCurrentVoiceValue());
        }

        // MainActivity stores whether the camera has a flash just before it opens this screen.
        findPreference("flash_id").setEnabled(strings.getCameraAvailable());

        findPreference("analytics_id").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((Boolean) newValue) {
                    strings.enableAnalytics();
                } else {
                    strings.disableAnalytics();
                }
                return true;
            }
        });
    }
}
