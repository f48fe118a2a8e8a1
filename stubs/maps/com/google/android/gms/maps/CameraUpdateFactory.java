/*
 * Stand-in for Google Play services (not served as a usable jar): only what GoogleMapActivity
 * calls. It keeps what it is told so that a run can read it back.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        // Unlike the library, needs no maps initialization first.
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }
}
