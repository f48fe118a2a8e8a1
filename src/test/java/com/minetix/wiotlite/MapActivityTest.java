/*
 * Drives both map screens from the main screen to the map: each test stores settings with the
 * chosen map, launches the main screen through WiotSystem, taps the bearing arrow and builds the
 * map activity from the intent the main screen recorded. Fixes then go from the simulated receiver
 * through the running service to the map, and the tests poll the map's camera until it follows
 * them. Pausing the first map screen and building a new one with no intent checks that centre and
 * zoom carry over between instances. The WiotSystem field holds the running service for the whole
 * test, so it must be shut down afterwards.
 */
package com.minetix.wiotlite;

import static com.minetix.wiotlite.WiotSystem.settings;
import static com.minetix.wiotlite.WiotSystem.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;

/** The map screens, opened from the main screen's arrow while the service sends fixes. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own service
     * controller and bind answers.
     */
    private final WiotSystem system = new WiotSystem();

    @After
    public void tearDown() {
        // Destroys the service the test started and drops start and stop requests still queued, so
        // nothing leaks into the next test.
        system.shutdown();
    }

    /** Launches the main screen with the given map and opens the map from the arrow. */
    private <T extends Activity> ActivityController<T> openMap(String map, Class<T> screen) {
        // A one-second interval with a buffer of 10 over TCP keeps every wait below a few seconds.
        Map<String, String> settings = settings(1, 10, "TCP");
        settings.put("pr_map_selector", map);
        system.storeSettings(settings);
        WiotActivity main = system.launch().get();
        main.findViewById(R.id.imageViewAng).performClick();
        // The click only records the intent; it is taken from the main screen's shadow and setup
        // runs create through resume on the map screen.
        ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup();
        // Lets the map screen's bind reach the running service and runs the messages it posted,
        // before any fix is sent.
        system.sync();
        return controller;
    }

    @Test
    public void yandexMapFollowsTheFixesAndStartsWhereItStopped() {
        ActivityController<YandexMapActivity> controller = openMap("Yandex", YandexMapActivity.class);
        YandexMapActivity screen = controller.get();
        MapController map = ((MapView) screen.findViewById(R.id.yandex_map)).getMapController();
        // Arguments are latitude, longitude, speed in m/s, bearing, altitude and accuracy; 10 m/s
        // is shown as 36 km/h (10 × 3.6).
        system.fix(43.25, 76.95, 10f, 45f, 0, 5);
        // The first fix may wait for the service's first interval, hence the longer bound than for
        // the later fixes.
        assertTrue(system.waitFor(6000, () -> map.getMapCenter().getLat() == 43.25));
        // 0.003 degrees north of the previous fix, about 334 m along a meridian, which is the
        // distance the screen is expected to show.
        system.fix(43.253, 76.95, 10f, 90f, 0, 5);
        assertTrue(system.waitFor(3000, () -> map.getMapCenter().getLat() == 43.253));
        List<Overlay> overlays = map.getOverlayManager().getOverlays();
        // A single overlay holding a single item means the new fix replaced the marker instead of
        // adding a second one.
        assertEquals(1, overlays.size());
        List<OverlayItem> markers = overlays.get(0).getOverlayItems();
        assertEquals(1, markers.size());
        assertEquals(43.253, markers.get(0).getGeoPoint().getLat(), 0);
        assertEquals("36 km/h", text(screen, R.id.textViewSpeed_Y));
        assertEquals("334 m", text(screen, R.id.textViewDist_Y));

        // The zoom is set by hand before pausing, so a 12 on the next screen can only come from
        // what the paused screen kept.
        map.setZoomCurrent(12);
        controller.pause();
        // Built without an intent, so the next screen's position cannot come from extras.
        YandexMapActivity next = Robolectric.buildActivity(YandexMapActivity.class).setup().get();
        MapController nextMap = ((MapView) next.findViewById(R.id.yandex_map)).getMapController();
        // Compared as floats, so a centre kept at float precision still matches.
        assertEquals(43.253f, (float) nextMap.getMapCenter().getLat(), 0);
        assertEquals(76.95f, (float) nextMap.getMapCenter().getLon(), 0);
        assertEquals(12f, nextMap.getZoomCurrent(), 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void googleMapKeepsTheZoomTheUserPicks() {
        ActivityController<GoogleMapActivity> controller = openMap("Google", GoogleMapActivity.class);
        GoogleMapActivity screen = controller.get();
        // No dialog must appear while the Google map screen opens.
        assertNull(ShadowDialog.getLatestDialog());
        GoogleMap map = ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.google_map_activity)).getMap();
        // Before any fix the camera starts at zoom 15, the level the user's zoom-out must later
        // override.
        assertEquals(15f, map.getCameraPosition().zoom, 0);
        system.fix(43.25, 76.95, 10f, 180f, 0, 5);
        assertTrue(system.waitFor(6000, () -> map.getCameraPosition().target.latitude == 43.25));
        // The marker icon is the arrow turned by the fix's bearing; at 180 degrees the arrow
        // points down, so a pixel on the vertical midline at seven eighths of the height is
        // opaque.
        Bitmap arrow = map.getMarkers().get(0).getIcon();
        int belowCentre = arrow.getHeight() * 7 / 8;
        assertTrue(Color.alpha(arrow.getPixel(arrow.getWidth() / 2, belowCentre)) > 0);

        // the user zooms out
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 12f));
        // Latitude moves by 0.003 degrees again, so the camera must follow the target while the
        // zoom stays at the user's 12 rather than returning to 15.
        system.fix(43.253, 76.95, 10f, 0f, 0, 5);
        assertTrue(system.waitFor(3000, () -> map.getCameraPosition().target.latitude == 43.253));
        assertEquals(12f, map.getCameraPosition().zoom, 0);
        List<Marker> markers = map.getMarkers();
        assertEquals(1, markers.size());
        assertEquals(43.253, markers.get(0).getPosition().latitude, 0);
        // only the latest bearing shows
        arrow = markers.get(0).getIcon();
        // Bearing 0 turns the arrow up, so the same pixel must now be transparent; a drawing that
        // kept the earlier arrow would leave it opaque.
        assertEquals(0, Color.alpha(arrow.getPixel(arrow.getWidth() / 2, belowCentre)));
        assertEquals("36 km/h", text(screen, R.id.textViewSpeed_G));
        assertEquals("334 m", text(screen, R.id.textViewDist_G));

        // Pausing is what lets this screen keep its camera, which the new screen built next must
        // pick up.
        controller.pause();
        GoogleMapActivity next = Robolectric.buildActivity(GoogleMapActivity.class).setup().get();
        GoogleMap nextMap = ((SupportMapFragment) next.getSupportFragmentManager().findFragmentById(R.id.google_map_activity)).getMap();
        assertEquals(43.253f, (float) nextMap.getCameraPosition().target.latitude, 0);
        // The zoom picked by the user, not the starting 15, is what the next screen opens with.
        assertEquals(12f, nextMap.getCameraPosition().zoom, 0);
    }
}
