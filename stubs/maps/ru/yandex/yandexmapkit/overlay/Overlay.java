/*
 * Stand-in for Yandex MapKit (not served as a usable jar): only what YandexMapActivity calls.
 * It draws no map and keeps what it is told so that a run can read it back.
 */
package ru.yandex.yandexmapkit.overlay;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

public class Overlay {
    private final List<OverlayItem> items = new ArrayList<OverlayItem>();

    public Overlay(MapController controller) {
    }

    public void setEnabled(boolean enabled) {
        // nothing is drawn either way
    }

    public void addOverlayItem(OverlayItem item) {
        items.add(item);
    }

    public void removeOverlayItem(OverlayItem item) {
        items.remove(item);
    }

    public List<OverlayItem> getOverlayItems() {
        return new ArrayList<OverlayItem>(items);
    }
}
