/*
 * Plays a track file through the whole app for manual inspection: it loads a properties file into
 * the settings, opens a TrackingServer that accepts only the account those settings name, launches
 * the main screen, and then feeds each track line as a fix and prints what the screen and server
 * show. After each fix it waits for the shown coordinates to change and for any pending send to be
 * answered, so each printed line shows a settled state. A last wait lets the buffer flush, and the
 * finally block destroys the service even when reading or parsing fails.
 */
package com.minetix.wiotlite;

import static com.minetix.wiotlite.WiotSystem.text;

import com.minetix.wiotlite.host.TrackingServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app on Robolectric with a settings file (-Dwiot.settings, else
 * stubs/settings.properties) and plays a GPS track file (-Dwiot.track, else stubs/track.txt) fix by
 * fix, printing after each what the main screen shows and what the tracking server accepted. It
 * asserts nothing and is left out of the plain test run:
 *     mvn -B test -Dtest=WiotStart [-Dwiot.settings=FILE] [-Dwiot.track=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class WiotStart {
    private final WiotSystem system = new WiotSystem();

    @Test
    public void run() throws IOException {
        // Directory of the default settings and track files, "stubs" unless wiot.stubs is set.
        String stubs = System.getProperty("wiot.stubs", "stubs");
        Map<String, String> settings = new HashMap<String, String>();
        Properties file = new Properties();
        try (Reader reader = new FileReader(System.getProperty("wiot.settings", stubs + "/settings.properties"))) {
            file.load(reader);
        }
        // Copied into a map of strings, the form storeSettings takes.
        for (String key : file.stringPropertyNames()) settings.put(key, file.getProperty(key));
        List<String> track = Files.readAllLines(Paths.get(System.getProperty("wiot.track", stubs + "/track.txt")));
        // The interval in seconds, 0 when missing; it only sizes the waits below.
        int interval = Integer.parseInt(settings.getOrDefault("pr_get_position_every", "0"));

        system.storeSettings(settings);
        // The server's single account comes straight from the settings; a missing key puts null
        // into it.
        Map<String, String> account = Collections.singletonMap(settings.get("pr_user_name"), settings.get("pr_user_password"));
        try (TrackingServer server = new TrackingServer(account).start()) {
            WiotActivity main = system.launch().get();
            int fix = 0;
            for (String line : track) {
                // Blank lines and lines starting with # are skipped.
                if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
                // Fields in order: latitude, longitude, speed, bearing, satellite count; any
                // further fields are ignored, and a line with fewer than five throws.
                String[] f = line.trim().split("\\s+");
                // Captured before the fix, so the wait below can tell when the screen shows the
                // new one.
                String lon = text(main, R.id.textViewLon), lat = text(main, R.id.textViewLat);
                system.gps().simulateSatellites(Integer.parseInt(f[4]));
                system.fix(Double.parseDouble(f[0]), Double.parseDouble(f[1]), Float.parseFloat(f[2]), Float.parseFloat(f[3]), 0, 5);
                // until the service has taken the fix and its send is answered
                system.waitFor(interval * 1000L + 4000, () -> !text(main, R.id.textViewLon).equals(lon) || !text(main, R.id.textViewLat).equals(lat));
                settle(main);
                print("fix " + (++fix), main, server);
            }
            // an interval with no new fix sends what is buffered
            system.waitFor(interval * 1000L + 2000, () -> text(main, R.id.editTextStatus).contains(main.getString(R.string.no_new_location)));
            print("after the track", main, server);
        } finally {
            system.shutdown();
        }
    }

    private void settle(WiotActivity main) {
        // The condition never holds, so this syncs for a fixed 300 ms, giving a send time to
        // start.
        system.waitFor(300, () -> false);
        // A status ending in the bytes-sent text and a space means a send is still waiting for its
        // answer; this waits up to 10 seconds for it.
        system.waitFor(10000, () -> !text(main, R.id.editTextStatus).endsWith(main.getString(R.string.bytes_sent) + " "));
    }

    private static void print(String what, WiotActivity main, TrackingServer server) {
        // Newlines in the status become spaces, so each report stays on one output line.
        System.out.println(what + ": " + text(main, R.id.textViewSatellites) + " | " + text(main, R.id.textViewSpeed)
                + " | " + text(main, R.id.textViewDtm) + " | lon " + text(main, R.id.textViewLon)
                + " | lat " + text(main, R.id.textViewLat) + " | " + text(main, R.id.textViewDist)
                + " | status: " + text(main, R.id.editTextStatus).replace('\n', ' ')
                + " | server accepted " + server.accepted().size() + " record(s)");
    }
}
