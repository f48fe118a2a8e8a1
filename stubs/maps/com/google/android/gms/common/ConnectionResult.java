/*
 * Stand-in for Google Play services (not served as a usable jar): only what GoogleMapActivity
 * calls. It keeps what it is told so that a run can read it back.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
