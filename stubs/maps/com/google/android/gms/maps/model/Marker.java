/*
 * Stand-in for Google Play services (not served as a usable jar): only what GoogleMapActivity
 * calls. It keeps what it is told so that a run can read it back.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final List<Marker> map;

    /** A marker on the map whose marker list is given. */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.position = options.position;
        this.icon = options.icon;
        this.map = map;
    }

    public LatLng getPosition() {
        return position;
    }

    /** The picture the marker was given. */
    public Bitmap getIcon() {
        return icon.bitmap;
    }

    public void remove() {
        map.remove(this);
    }
}
