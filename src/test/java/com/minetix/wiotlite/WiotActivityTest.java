/*
 * Exercises WiotActivity as a user meets it from the launcher: the layout chosen by orientation,
 * the toasts and redirects shown when settings or GPS are missing, the buttons that open the
 * settings, map and help screens, the info panel, the bearing arrow, and what happens to
 * WiotService when the screen is left or reloaded. Each test launches through WiotSystem, which
 * starts the service the activity asks for before the activity resumes, and reads what the
 * activity started from its shadow. Tests that need fixes store settings first, since a launch
 * without them only asks for them. Tests that check sends open a local TrackingServer in
 * try-with-resources, so it closes even when an assertion fails.
 */
package com.minetix.wiotlite;

import static com.minetix.wiotlite.WiotSystem.settings;
import static com.minetix.wiotlite.WiotSystem.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.LocationManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minetix.wiotlite.host.TrackingServer;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The main screen: launch, its buttons and links, and leaving it. */
@RunWith(RobolectricTestRunner.class)
public class WiotActivityTest {
    private final WiotSystem system = new WiotSystem();

    @After
    public void tearDown() {
        system.shutdown();
    }

    /**
     * The layout's root is the first child of the content frame; vertical means the portrait
     * layout, horizontal the landscape one.
     */
    private static int rootOrientation(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((LinearLayout) content.getChildAt(0)).getOrientation();
    }

    private static Intent nextStarted(Activity activity) {
        // Each call consumes the recorded intent, so a second call returns the one started after
        // it, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchInPortraitWithNoSettingsAsksForThem() {
        // Nothing is stored here, so the main screen shows the prompt for settings while the
        // service still starts and reports that it has no task.
        WiotActivity main = system.launch().get();
        assertEquals(LinearLayout.VERTICAL, rootOrientation(main));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.str_you_must_make_settings)));
        assertTrue(system.serviceRunning());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.wiotservice_without_task)));
        // Null means no other screen was opened by the launch.
        assertNull(nextStarted(main));
    }

    @Test
    @Config(qualifiers = "land")
    public void launchInLandscapeShowsTheLandscapeLayout() {
        // With settings stored the prompt must not appear, so this also checks that the landscape
        // layout reads them.
        system.storeSettings(settings(5, 10, "TCP"));
        WiotActivity main = system.launch().get();
        assertEquals(LinearLayout.HORIZONTAL, rootOrientation(main));
        assertFalse(ShadowToast.showedToast(main.getString(R.string.str_you_must_make_settings)));
    }

    @Test
    public void launchWithGpsOffOpensTheLocationSettings() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Disabling the GPS provider before the launch makes the activity open the system's
        // location settings instead.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        WiotActivity main = system.launch().get();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(main).getAction());
    }

    @Test
    public void settingsScreenStoresWhatTheMainScreenReads() {
        ActivityController<WiotActivity> controller = system.launch();
        WiotActivity main = controller.get();
        main.findViewById(R.id.imageButtonSettings).performClick();
        Intent opened = nextStarted(main);
        assertEquals(WiotSettingsActivity.class.getName(), opened.getComponent().getClassName());
        // The preference setters store their value in the default shared preferences at once,
        // which is where the next assertion reads it.
        WiotSettingsActivity screen = Robolectric.buildActivity(WiotSettingsActivity.class, opened).setup().get();
        ((EditTextPreference) screen.findPreference("pr_user_name")).setText("bob");
        ((ListPreference) screen.findPreference("pr_map_selector")).setValue("Google");
        assertEquals("bob", PreferenceManager.getDefaultSharedPreferences(main).getString("pr_user_name", null));

        // After pausing and resuming, the arrow opens the Google map, so the main screen has taken
        // up the stored map choice by the time it resumes.
        controller.pause().resume();
        main.findViewById(R.id.imageViewAng).performClick();
        assertEquals(GoogleMapActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void arrowOpensTheYandexMapByDefault() {
        // No map is stored here, so the arrow falls back to the Yandex map.
        WiotActivity main = system.launch().get();
        main.findViewById(R.id.imageViewAng).performClick();
        Intent opened = nextStarted(main);
        assertEquals(YandexMapActivity.class.getName(), opened.getComponent().getClassName());
        YandexMapActivity map = Robolectric.buildActivity(YandexMapActivity.class, opened).setup().get();
        // With no fix received yet, the distance shows a dash.
        assertEquals("-", text(map, R.id.textViewDist_Y));
    }

    @Test
    public void helpLinkOpensTheHelp() {
        WiotActivity main = system.launch().get();
        main.findViewById(R.id.textViewWiotKz).performClick();
        Intent opened = nextStarted(main);
        assertEquals(WiotHelpActivity.class.getName(), opened.getComponent().getClassName());
        Activity help = Robolectric.buildActivity(WiotHelpActivity.class, opened).setup().get();
        // The help screen's content is a scroll view whose first child is the text view holding
        // the help text.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(help.getString(R.string.help_text), ((TextView) scroll.getChildAt(0)).getText().toString());
    }

    @Test
    public void infoShowsAltitudeAndAccuracyOnceAFixCame() {
        system.storeSettings(settings(1, 10, "TCP"));
        WiotActivity main = system.launch().get();
        main.findViewById(R.id.wiot_info_block).performClick();
        // Before any fix, tapping the info block only reports that there is no data.
        assertEquals(main.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());

        // Altitude 120 and accuracy 8 come back in the toast as whole metres.
        system.fix(43.25, 76.95, 0f, 0f, 120, 8);
        // Waiting on the longitude text tells that the fix has reached the screen.
        assertTrue(system.waitFor(6000, () -> text(main, R.id.textViewLon).equals("76.95")));
        main.findViewById(R.id.textViewLat).performClick();
        assertEquals("Altitude: 120 m\nAccuracy: 8 m", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void arrowShowsOnlyTheLatestBearing() {
        system.storeSettings(settings(1, 10, "TCP"));
        WiotActivity main = system.launch().get();
        ImageView arrow = main.findViewById(R.id.imageViewAng);
        system.fix(43.25, 76.95, 0f, 180f, 0, 5);
        assertTrue(system.waitFor(6000, () -> text(main, R.id.textViewLon).equals("76.95")));
        // Layer 1 of the arrow's layered drawable holds the bitmap turned by the latest bearing.
        Bitmap turned = ((BitmapDrawable) ((LayerDrawable) arrow.getDrawable()).getDrawable(1)).getBitmap();
        int belowCentre = turned.getHeight() * 7 / 8;
        assertTrue(Color.alpha(turned.getPixel(turned.getWidth() / 2, belowCentre)) > 0);

        system.fix(43.253, 76.95, 0f, 0f, 0, 5);
        // Only the latitude changes with this fix, so that is the text to wait on.
        assertTrue(system.waitFor(3000, () -> text(main, R.id.textViewLat).equals("43.253")));
        turned = ((BitmapDrawable) ((LayerDrawable) arrow.getDrawable()).getDrawable(1)).getBitmap();
        assertEquals(0, Color.alpha(turned.getPixel(turned.getWidth() / 2, belowCentre)));
    }

    @Test
    public void leavingStopsTheServiceOnlyWhenSet() {
        system.storeSettings(settings(5, 10, "TCP"));
        // Pausing and stopping leaves the screen, and sync carries out any stop it asked for; by
        // default the service keeps running.
        system.launch().pause().stop();
        system.sync();
        assertTrue(system.serviceRunning());

        // Clears the first half's service, so the second launch starts a fresh one.
        system.shutdown();
        Map<String, String> stopOnExit = settings(5, 10, "TCP");
        // storeSettings writes this key as a boolean, as the settings screen does.
        stopOnExit.put("pr_stop_service_on_exit", "true");
        system.storeSettings(stopOnExit);
        system.launch().pause().stop();
        system.sync();
        assertFalse(system.serviceRunning());
        // Both the harness's record and WiotService's own flag must show the service gone.
        assertFalse(WiotService.isRunning());
    }

    @Test
    public void reloadRestartsTheServiceWithTheNewSettings() throws Exception {
        system.storeSettings(settings(5, 10, "TCP"));
        // The server accepts only the account the settings carry, and it is closed when the block
        // ends.
        try (TrackingServer server = new TrackingServer(Collections.singletonMap("alice", "secret")).start()) {
            WiotActivity main = system.launch().get();
            // Stored after the launch, so the running service still has the old five-second TCP
            // settings until the reload.
            system.storeSettings(settings(1, 10, "UDP"));
            main.findViewById(R.id.imageButtonReload).performClick();
            // Read right after the click, before sync; sync then carries out the stop and the new
            // start, and the stopped toast appears.
            assertEquals(main.getString(R.string.wiotservice_bounded), text(main, R.id.editTextStatus));
            system.sync();
            assertTrue(ShadowToast.showedToast(main.getString(R.string.str_service_stopped)));

            system.fix(43.25, 76.95, 0f, 0f, 0, 5);
            // With the reloaded one-second interval a fix reaches the server within the wait, and
            // its UDP transport shows that the new settings took effect.
            assertTrue(system.waitFor(6000, () -> server.accepted().size() == 1));
            assertEquals("UDP", server.accepted().get(0).transport);
            // The status ends in OK! only once the server's answer has arrived.
            assertTrue(system.waitFor(2000, () -> text(main, R.id.editTextStatus).endsWith("OK!")));
        }
    }
}
