/*
 * Stand-in for Yandex MapKit (not served as a usable jar): only what YandexMapActivity calls.
 * It draws no map and keeps what it is told so that a run can read it back.
 */
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;

public class OverlayManager {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final Overlay myLocation;

    OverlayManager(MapController controller) {
        myLocation = new Overlay(controller);
    }

    /** The built-in overlay that marks the device's own location. */
    public Overlay getMyLocation() {
        return myLocation;
    }

    public void addOverlay(Overlay overlay) {
        overlays.add(overlay);
    }

    public void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
    }

    /** The overlays on the map now. */
    public List<Overlay> getOverlays() {
        return new ArrayList<Overlay>(overlays);
    }
}
