/*
 * Stand-in for Google Play services (not served as a usable jar): only what GoogleMapActivity
 * calls. It keeps what it is told so that a run can read it back.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Draws nothing; keeps the camera and the markers. */
public final class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition camera;
    private OnCameraChangeListener cameraChangeListener;

    /**
     * No location permission is checked, whereas the library throws SecurityException without one.
     */
    public void setMyLocationEnabled(boolean enabled) {
        // no location layer is drawn either way
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** Moves the camera at once and tells the camera-change listener, as a finished animation does. */
    public void animateCamera(CameraUpdate update) {
        camera = update.position;
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
    }

    /**
     * Null until the first animateCamera, whereas the library's map always has a camera position.
     */
    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    /** The markers on the map now. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }
}
