/*
 * Stand-in for the device's GPS receiver: a Robolectric shadow of LocationManager, named under
 * shadows= in src/test/resources/robolectric.properties. Robolectric's own shadow throws on every
 * GpsStatus call above SDK 30; this one keeps the GpsStatus listeners, answers getGpsStatus with
 * the satellites it was last given and tells the listeners when they change. Fixes go in through
 * the inherited simulateLocation, which delivers on the main looper.
 */
package com.minetix.wiotlite.host;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowGpsReceiver extends ShadowLocationManager {
    private final Set<GpsStatus.Listener> gpsStatusListeners = new CopyOnWriteArraySet<GpsStatus.Listener>();
    private GnssStatus satellites = new GnssStatus.Builder().build();

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.add(listener);
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // The passed status is ignored and a new one with time to first fix 0 is returned, whereas
        // the platform fills in and returns a status it is given.
        return GpsStatus.create(satellites, 0);
    }

    /** The receiver now sees count GPS satellites; the listeners hear GPS_EVENT_SATELLITE_STATUS. */
    public void simulateSatellites(int count) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int svid = 1; svid <= count; svid++) {
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f);
        }
        satellites = builder.build();
        for (GpsStatus.Listener listener : gpsStatusListeners) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }
}
