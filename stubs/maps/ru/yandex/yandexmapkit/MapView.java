/*
 * Stand-in for Yandex MapKit (not served as a usable jar): only what YandexMapActivity calls.
 * It draws no map and keeps what it is told so that a run can read it back.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
    private final MapController controller = new MapController();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showZoomButtons(boolean show) {
        // no buttons are drawn
    }

    public void showJamsButton(boolean show) {
        // no buttons are drawn
    }

    public void showFindMeButton(boolean show) {
        // no buttons are drawn
    }

    public MapController getMapController() {
        return controller;
    }
}
