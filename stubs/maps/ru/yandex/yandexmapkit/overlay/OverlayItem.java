/*
 * Stand-in for Yandex MapKit (not served as a usable jar): only what YandexMapActivity calls.
 * It draws no map and keeps what it is told so that a run can read it back.
 */
package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class OverlayItem {
    private final GeoPoint point;

    public OverlayItem(GeoPoint point, Drawable drawable) {
        this.point = point;
    }

    public GeoPoint getGeoPoint() {
        return point;
    }
}
