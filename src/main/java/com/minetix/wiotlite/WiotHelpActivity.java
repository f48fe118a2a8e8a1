/*
 * Shows the static help layout, opened from the help link on the main screen.
 */
package com.minetix.wiotlite;

import android.app.Activity;
import android.os.Bundle;

public class WiotHelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wiot_help_activity);
    }
}
