/*
 * Preference screen inflated from a single resource through PreferenceActivity's older
 * addPreferencesFromResource call.
 */
package com.minetix.wiotlite;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class WiotSettingsActivity extends PreferenceActivity {
    /**
     * Resource id of the preference definition passed to addPreferencesFromResource.
     */
    private static int prefs = R.layout.wiot_settings_activity;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AddResourceApiLessThan11();
    }

    // Loads the preferences from the resource
    protected void AddResourceApiLessThan11(){
        addPreferencesFromResource(prefs);
    }
}
