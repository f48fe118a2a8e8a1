/*
 * Checks what WiotService does with fixes once the main screen has started and bound to it:
 * periodic tracking records and their buffer, the distance readout, the one-off send-location
 * record, the satellite icon, and both transports with and without a server. Fixes and satellite
 * counts go in through WiotSystem's simulated receiver, the service sends to a local
 * TrackingServer, and the tests read both the main screen's status text and the records the server
 * accepted. The status prefix tells the kind of send: T> for a tracking fix sent at once, B> for a
 * buffer flush, L> for the send-location button. Most checks poll with waitFor, since a send only
 * completes once the server has answered.
 */
package com.minetix.wiotlite;

import static com.minetix.wiotlite.WiotSystem.settings;
import static com.minetix.wiotlite.WiotSystem.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.minetix.wiotlite.host.TrackingServer;
import com.minetix.wiotlite.host.TrackingServer.Record;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** WiotService as the main screen starts it: tracking, sending the location, GPS state, transport. */
@RunWith(RobolectricTestRunner.class)
public class WiotServiceTest {
    /**
     * The only account the server accepts in most tests; the settings carry the same pair.
     */
    private static final Map<String, String> ALICE = Collections.singletonMap("alice", "secret");
    private final WiotSystem system = new WiotSystem();

    @After
    public void tearDown() {
        system.shutdown();
    }

    private static String status(WiotActivity main) {
        return text(main, R.id.editTextStatus);
    }

    private static void sendLocation(WiotActivity main, int stars, String message) {
        ((RatingBar) main.findViewById(R.id.ratingBarPriority)).setRating(stars);
        ((EditText) main.findViewById(R.id.editTextMessage)).setText(message);
        main.findViewById(R.id.imageButtonSendLocation).performClick();
    }

    private static int satelliteIcon(WiotActivity main) {
        // Index 0 is the left compound drawable; the resource it was created from tells which
        // satellite icon is shown.
        return shadowOf(((TextView) main.findViewById(R.id.textViewSatellites)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void trackingSendsTheFirstFixAndBuffersTheNext() throws Exception {
        // One-second interval and a buffer size of 3.
        system.storeSettings(settings(1, 3, "TCP"));
        try (TrackingServer server = new TrackingServer(ALICE).start()) {
            WiotActivity main = system.launch().get();
            // Five satellites, shown as "5 sat" and carried in every record.
            system.gps().simulateSatellites(5);

            system.fix(43.25, 76.95, 10f, 90f, 0, 5);
            // The first fix is sent at once, which the T> prefix shows.
            assertTrue(system.waitFor(6000, () -> status(main).matches("T> \\d+ bytes sent OK!")));
            assertEquals(1, server.accepted().size());
            assertEquals("5 sat", text(main, R.id.textViewSatellites));
            assertEquals("36 km/h", text(main, R.id.textViewSpeed));
            // Index 2 is the right compound drawable; at 36 km/h it shows the running icon.
            assertEquals(R.drawable.ic_speed_run, shadowOf(((TextView) main.findViewById(R.id.textViewSpeed)).getCompoundDrawables()[2]).getCreatedFromResId());
            // The fix time is shown as date and time followed by (LOC).
            assertTrue(text(main, R.id.textViewDtm).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\(LOC\\)"));
            assertEquals("76.95", text(main, R.id.textViewLon));
            assertEquals("43.25", text(main, R.id.textViewLat));
            // No earlier point yet, so no distance.
            assertEquals("-", text(main, R.id.textViewDist));

            system.fix(43.253, 76.95, 10f, 90f, 0, 5);
            // A fix arriving within the interval is buffered rather than sent; the status counts
            // the buffered entries.
            assertTrue(system.waitFor(3000, () -> status(main).equals("Buffered(1) ")));
            assertEquals("334 m", text(main, R.id.textViewDist));
            system.fix(43.256, 76.95, 10f, 90f, 0, 5);
            assertTrue(system.waitFor(3000, () -> status(main).equals("Buffered(2) ")));
            // Two steps of 0.003 degrees add up to about 667 m from the first fix, while the
            // server still holds only that first record.
            assertEquals("667 m", text(main, R.id.textViewDist));
            assertEquals(1, server.accepted().size());

            // an interval with no new fix sends the buffer
            assertTrue(system.waitFor(3000, () -> status(main).matches("B> \\d+ bytes sent OK!\nNo new location")));
            List<Record> records = server.accepted();
            // The first record plus the two buffered ones.
            assertEquals(3, records.size());
            for (Record record : records) {
                // Act 6 marks a tracking record, unlike the act 5 of a send-location record.
                assertEquals(6, record.act);
                assertEquals("phone", record.device);
                assertEquals(5, record.satellites);
                // Speed reaches the server in km/h (10 m/s gives 36), bearing in whole degrees.
                assertEquals(36, record.speed);
                assertEquals(90, record.bearing);
            }
            assertEquals(43.253, records.get(1).lat, 1e-9);
            assertEquals(43.256, records.get(2).lat, 1e-9);
        }
    }

    @Test
    public void distanceShowsMetresThenKilometresWithFewerDecimals() {
        // One-second interval and a buffer of 1.
        system.storeSettings(settings(1, 1, "TCP"));
        WiotActivity main = system.launch().get();
        // Distances from the first fix: 0.0135 degrees is about 1501 m, shown with three decimals;
        // 0.2 degrees is about 22.24 km with two; 1.2 degrees is about 133.4 km with one.
        double[] lats = {43.25, 43.2635, 43.45, 44.45};
        String[] shown = {"-", "1.501 km", "22.24 km", "133.4 km"};
        for (int i = 0; i < lats.length; i++) {
            // A copy the lambda can capture; Double.toString gives the same text the screen shows
            // for these values, such as "43.25".
            String lat = Double.toString(lats[i]);
            system.fix(lats[i], 76.95, 0f, 0f, 0, 5);
            assertTrue(system.waitFor(6000, () -> text(main, R.id.textViewLat).equals(lat)));
            assertEquals(shown[i], text(main, R.id.textViewDist));
        }
    }

    @Test
    public void sendLocationReachesTheServerByTcpAndByUdp() throws Exception {
        // Each transport gets its own server and its own launch, and the shutdown at the end of
        // each pass lets the next launch start a fresh service.
        for (String transport : new String[] {"TCP", "UDP"}) {
            // A 60-second interval keeps tracking sends to the first interval, so the button's
            // send is easy to tell apart.
            system.storeSettings(settings(60, 10, transport));
            try (TrackingServer server = new TrackingServer(ALICE).start()) {
                WiotActivity main = system.launch().get();
                system.fix(43.25, 76.95, 0f, 0f, 0, 5);
                sendLocation(main, 3, "I'm here");
                assertTrue(system.waitFor(3000, () -> status(main).matches("L> \\d+ bytes sent OK!")));
                // the first interval may send the fix as an act-6 record too
                Record record = server.accepted().stream().filter(r -> r.act == 5).findFirst().get();
                assertEquals(transport, record.transport);
                // The single quote in the message arrives doubled in the stored info.
                assertEquals("3 I''m here", record.inf);
                assertEquals("alice", record.user);
            }
            system.shutdown();
        }
    }

    @Test
    public void sendLocationWithAnUnknownPasswordShowsTheServersRefusal() throws Exception {
        system.storeSettings(settings(60, 10, "TCP"));
        // The server knows the user only with another password, so it refuses the send.
        try (TrackingServer server = new TrackingServer(Collections.singletonMap("alice", "other")).start()) {
            WiotActivity main = system.launch().get();
            system.fix(43.25, 76.95, 0f, 0f, 0, 5);
            sendLocation(main, 1, "");
            // The refusal is shown after a "<" that follows the sent byte count.
            String refused = "<" + main.getString(R.string.wrong_username_or_password);
            assertTrue(system.waitFor(3000, () -> status(main).matches("L> \\d+ bytes sent " + refused)));
            // Nothing is accepted from a refused send.
            assertTrue(server.accepted().isEmpty());
        }
    }

    @Test
    public void sendLocationNeedsAFixAndABoundService() {
        system.storeSettings(settings(60, 10, "TCP"));
        WiotActivity main = system.launch().get();
        // No fix has come in yet, so there is no location to send.
        sendLocation(main, 1, "");
        assertTrue(system.waitFor(2000, () -> status(main).equals(main.getString(R.string.no_location_available))));
        // Destroys the service, so from now on binds get no running service.
        system.shutdown();

        // Built directly, without launch or sync, so no service is started and the screen stays
        // unbound.
        WiotActivity unbound = Robolectric.buildActivity(WiotActivity.class).setup().get();
        sendLocation(unbound, 1, "");
        // Checked at once: an unbound screen refuses immediately instead of waiting for a reply.
        assertEquals(unbound.getString(R.string.cannot_send_position), status(unbound));
    }

    @Test
    public void gpsStateMovesTheSatelliteIcon() {
        system.storeSettings(settings(60, 10, "TCP"));
        WiotActivity main = system.launch().get();
        system.gps().simulateSatellites(2);
        system.sync();
        // Two satellites show the tna icon, while the count is still shown.
        assertEquals(R.drawable.ic_satellite_tna, satelliteIcon(main));
        assertEquals("2 sat", text(main, R.id.textViewSatellites));
        system.gps().simulateSatellites(4);
        system.sync();
        // Four satellites show the on icon.
        assertEquals(R.drawable.ic_satellite_on, satelliteIcon(main));
        system.gps().simulateSatellites(0);
        system.sync();
        // No satellites show the off icon and "0 sat".
        assertEquals(R.drawable.ic_satellite_off, satelliteIcon(main));
        assertEquals("0 sat", text(main, R.id.textViewSatellites));
    }

    @Test
    public void withNoServerUdpGetsNoReplyAndTcpCannotConnect() {
        // No server is opened here, so the UDP send gets no answer.
        system.storeSettings(settings(60, 10, "UDP"));
        WiotActivity udp = system.launch().get();
        system.fix(43.25, 76.95, 0f, 0f, 0, 5);
        sendLocation(udp, 1, "");
        // Lets the first send go out and start waiting for its answer.
        system.sync();
        // presses while the send waits for its answer: every third asks to wait
        udp.findViewById(R.id.imageButtonSendLocation).performClick();
        system.sync();
        // The first press while waiting shows no toast.
        assertFalse(ShadowToast.showedToast(udp.getString(R.string.please_wait_to_send)));
        udp.findViewById(R.id.imageButtonSendLocation).performClick();
        system.sync();
        // The second press while waiting asks the user to wait.
        assertTrue(ShadowToast.showedToast(udp.getString(R.string.please_wait_to_send)));
        String noReply = "<" + udp.getString(R.string.no_reply);
        // With the one-second confirmation wait over, the status reports that no reply came.
        assertTrue(system.waitFor(3000, () -> status(udp).matches("L> \\d+ bytes sent " + noReply)));
        system.shutdown();

        system.storeSettings(settings(60, 10, "TCP"));
        WiotActivity tcp = system.launch().get();
        system.fix(43.25, 76.95, 0f, 0f, 0, 5);
        sendLocation(tcp, 1, "");
        // Over TCP with no server listening, the send cannot connect.
        assertTrue(system.waitFor(3000, () -> status(tcp).endsWith(tcp.getString(R.string.cannot_bind_inet))));
    }
}
