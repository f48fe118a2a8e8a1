/*
 * Keeps at most one WiotService controller alive and drives it from what the app asked for: sync
 * drains the recorded stop and start intents, destroying or creating the service, and switches the
 * bind answer between the delegating binder and NO_SERVICE to match. Every helper that moves the
 * app forward ends in a sync, so messages posted by the activity and the service run before the
 * caller checks the screen. The service field is the state that sync, the binder and
 * serviceRunning share. Settings must be stored before launch, and shutdown must follow each test
 * so that no service or queued request outlives it.
 */
package com.minetix.wiotlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.minetix.wiotlite.host.ShadowGpsReceiver;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Does the Android system's part for WiotService, which Robolectric only records: starts the
 * service from a recorded start intent, destroys it on stopService, answers bindService with its
 * binder while it runs (and refuses the bind while none runs), and idles the main looper. The
 * tests and the start share it.
 */
public final class WiotSystem {
    /** What bindService answers while no WiotService runs: a component that refuses binds. */
    private static final ComponentName NO_SERVICE = new ComponentName("com.minetix.wiotlite", "NoServiceRunning");
    /**
     * Robolectric's application for the current test, whose shadow records the service starts,
     * stops and binds.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication system = shadowOf(app);
    /**
     * Null while no service runs; sync creates it and destroyService clears it.
     */
    private ServiceController<WiotService> service;
    /** The running service's binder, looked up when a client connects, as the system hands it on. */
    private final Binder binder = new Binder() {
        @Override
        public IInterface queryLocalInterface(String descriptor) {
            // Looked up on each call, so a client handed this binder before a restart reaches
            // whichever service is current, and gets null while none runs.
            return service == null ? null : service.get().onBind(null).queryLocalInterface(descriptor);
        }
    };

    public WiotSystem() {
        // Until a service starts, binds are answered with NO_SERVICE and no binder.
        system.declareComponentUnbindable(NO_SERVICE);
        system.setComponentNameAndServiceForBindService(NO_SERVICE, null);
    }

    /** Stores the settings as the settings screen does: the stop-on-exit switch as a boolean, the rest as strings. */
    public void storeSettings(Map<String, String> settings) {
        // The editor writes to the same default shared preferences that the activity and the
        // service read.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            // The stop-on-exit key is taken from the string resource, so only that one setting is
            // stored as a boolean.
            if (setting.getKey().equals(app.getString(R.string.pr_stop_service_on_exit))) {
                editor.putBoolean(setting.getKey(), Boolean.parseBoolean(setting.getValue()));
            } else {
                editor.putString(setting.getKey(), setting.getValue());
            }
        }
        // commit writes at once, so an activity launched right after reads these values.
        editor.commit();
    }

    /** Launches WiotActivity through the launcher intent; the service it starts runs before it resumes. */
    public ActivityController<WiotActivity> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Only create and start come first, so the sync that follows can start the service the
        // activity asked for before resume binds to it.
        ActivityController<WiotActivity> main = Robolectric.buildActivity(WiotActivity.class, launcher).create().start();
        sync();
        main.postCreate(null).resume().visible();
        sync();
        return main;
    }

    /** Carries out the service starts and stops asked for since the last call, then idles the main looper. */
    public void sync() {
        // Drains every recorded stop; only the first can destroy, since the field is null
        // afterwards.
        while (system.getNextStoppedService() != null) {
            if (service != null) destroyService();
        }
        // A service is created only for the first intent while none runs; later intents are
        // consumed and dropped.
        for (Intent started; (started = system.getNextStartedService()) != null; ) {
            // while the service runs, a recorded intent is a bind or a start that it ignores
            if (service == null) {
                service = Robolectric.buildService(WiotService.class, started);
                // From now on, binds to WiotService receive the delegating binder.
                system.setComponentNameAndServiceForBindService(new ComponentName(app, WiotService.class), binder);
                // Start flags 0 and start id 1.
                service.create().startCommand(0, 1);
            }
        }
        // Runs the messages posted on the main looper, including bind callbacks and screen
        // updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void destroyService() {
        // not the controller's destroy, which idles the looper: a bind made meanwhile must reach
        // the service started next
        service.get().onDestroy();
        service = null;
        system.setComponentNameAndServiceForBindService(NO_SERVICE, null);
    }

    /** Syncs until the condition holds, for at most the given time; tells whether it held. */
    public boolean waitFor(long millis, BooleanSupplier condition) {
        // A deadline on the wall clock, checked after each round of syncing.
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            sync();
            // A condition that already holds returns after a single sync, without sleeping.
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > deadline) return false;
            // A short pause between polls; an interrupt ends the wait as if it had failed.
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }

    public boolean serviceRunning() {
        return service != null;
    }

    /** The GPS receiver stand-in. */
    public ShadowGpsReceiver gps() {
        // Extracts the ShadowGpsReceiver registered for the location manager, which takes
        // simulated satellite counts and fixes.
        return Shadow.extract(app.getSystemService(Context.LOCATION_SERVICE));
    }

    /** A GPS fix comes in. */
    public void fix(double lat, double lon, float speed, float bearing, double altitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setAltitude(altitude);
        location.setAccuracy(accuracy);
        // The fix time comes from the wall clock, while its elapsed time comes from the shadow
        // clock.
        location.setTime(System.currentTimeMillis());
        // a second apart on the receiver's clock, so that the GPS request's interval lets it through
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Read after the advance, so each fix carries a later elapsed time than the one before.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps().simulateLocation(location);
        // Lets the fix reach the service and the screens before the caller checks them.
        sync();
    }

    /** Stops the service if it runs and forgets what was asked, as the system does when the app is gone. */
    public void shutdown() {
        if (service != null) destroyService();
        // Each call pops a recorded request, so the empty loop drops every pending start and stop
        // and the next launch's sync does not act on them.
        while (system.getNextStartedService() != null || system.getNextStoppedService() != null) { }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settings of the account alice/secret on device phone, answers awaited for a second. */
    static Map<String, String> settings(int interval, int buffer, String transport) {
        // Insertion order is kept and the map is mutable, so a test can put further keys before
        // storing it.
        Map<String, String> settings = new LinkedHashMap<String, String>();
        settings.put("pr_user_name", "alice");
        settings.put("pr_user_password", "secret");
        settings.put("pr_device_name", "phone");
        settings.put("pr_recipients", "");
        // Interval in seconds and buffer size are stored as text, as the settings screen stores
        // them.
        settings.put("pr_get_position_every", Integer.toString(interval));
        settings.put("pr_buffer_size", Integer.toString(buffer));
        settings.put("pr_waiting_confirmation", "1");
        settings.put("pr_transport", transport);
        return settings;
    }

    /** The text a TextView of the activity shows. */
    static String text(Activity activity, int id) {
        // Throws ClassCastException when the id is not a TextView; EditText is a TextView, so the
        // status field can be read too.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
