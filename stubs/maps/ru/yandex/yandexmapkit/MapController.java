/*
 * Stand-in for Yandex MapKit (not served as a usable jar): only what YandexMapActivity calls.
 * It draws no map and keeps what it is told so that a run can read it back.
 */
package ru.yandex.yandexmapkit;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MapController {
    private final OverlayManager overlayManager = new OverlayManager(this);
    private GeoPoint center;
    private float zoom;

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    /** Pans at once to the point, as a finished animation does. */
    public void setPositionAnimationTo(GeoPoint point) {
        center = point;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public void setZoomCurrent(float zoom) {
        this.zoom = zoom;
    }

    public float getZoomCurrent() {
        return zoom;
    }
}
