/*
 * Stand-in for Google Play services (not served as a usable jar): only what GoogleMapActivity
 * calls. It keeps what it is told so that a run can read it back.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    /** The stand-in is present, so the services are available. */
    public static int isGooglePlayServicesAvailable(Context context) {
        // The library checks the installed services and their version; this stub never does.
        return ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (" + errorCode + ")")
                .create();
    }
}
