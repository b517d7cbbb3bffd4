/*
 * Tests the position bridge and GPS forwarding. getPosition answers with the newest fix; while
 * forwarding runs, collected fixes are batched into one request to the login URL; a batch that
 * fails or is rejected stays unsent and goes again with the next fix; positions saved in the
 * GeoData file come back in a new GetPosition less those over a day old. reset() puts the
 * GetPosition and forwarding statics and the default time zone back around every test, and
 * collect() gives each fix a distinct clock time.
 */
package mimefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.TimeZone;

import basicfunctions.SetLoginInfo;
import garsavio.dk.microbizzv2.AppTest;
import garsavio.dk.microbizzv2.WebViewActivity;

public class GetPositionTest extends AppTest {
    /**
     * Taken when the class loads, before collect() changes the default zone, so reset() can
     * restore it.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    /**
     * Counts zone shifts made by collect().
     */
    private int hours;
    /**
     * The elapsed-realtime clock handed to fixes; it only grows across a test.
     */
    private long nanos;

    @Before
    @After
    public void reset() {
        GetPosition.geoLocationData = new GeoLocationData();
        StartStopGPSForwarding.isStartGPSForwardingCalled = StartStopGPSForwarding.isStartGPSForwardingActive = false;
        GetPosition.DIST_MOVE_METERS = 0;
        // Intervals are in milliseconds: 300 * 1000 is five minutes and 240 * 1000 four.
        GetPosition.TIME_INTERVAL = GetPosition.DIST_INTERVAL = 300 * 1000;
        GetPosition.TIME_FASTEST_INTERVAL = GetPosition.DIST_FASTEST_INTERVAL = 240 * 1000;
        TimeZone.setDefault(ZONE);
    }

    private Location fix(double latitude, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(12);
        fix.setAccuracy(accuracy);
        fix.setBearing(90);
        // Each fix is 600 seconds after the previous one on the elapsed-realtime clock, so every
        // new fix is the newest.
        fix.setElapsedRealtimeNanos(nanos += 600_000_000_000L);
        return fix;
    }

    /** A fix with another HH:mm:ss (the clock shown an hour on), early in a second. */
    private void collect(GetPosition position, double latitude) throws InterruptedException {
        // Sleeps in 10 ms steps while more than 700 ms of the current second have passed.
        while (System.currentTimeMillis() % 1000 > 700) {
            Thread.sleep(10);
        }
        // Offsets run GMT+1 up to GMT+11, then 12 % 12 gives GMT+0, so fixes made within the same
        // second still show different HH:mm:ss.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (++hours % 12)));
        position.onLocationChanged(fix(latitude, 5));
    }

    /** Waits for the sends queued so far. */
    private static void drain() throws Exception {
        drainAsyncTasks(10);
    }

    /** Earlier tests' GetPosition timers post sends that load their own GeoData: let those run, then start clean. */
    private static void settle() throws Exception {
        idle();
        // Main looper first, so timers from earlier tests post their sends; then those sends run,
        // and the data they loaded is replaced.
        drain();
        GetPosition.geoLocationData = new GeoLocationData();
    }

    @Test
    public void getPositionHandsTheFreshestFixToThePage() throws Exception {
        start();
        idle();
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Two fixes, accuracy 20 then 8; the answer must carry the second one, latitude 56.25 and
        // precision 8.
        shadowOf(manager).simulateLocation(fix(55.5, 20));
        idle();
        shadowOf(manager).simulateLocation(fix(56.25, 8));
        idle();
        ((GetPosition) bridge("GetPosition")).getPosition("pos", 3);
        String answer = js();
        assertTrue(answer, answer.startsWith("javascript:pos(3,0,{"));
        // The JSON object is cut from the first '{' up to the closing parenthesis.
        JSONObject position = new JSONObject(answer.substring(answer.indexOf('{'), answer.length() - 1));
        assertEquals(56.25, position.getDouble("latitude"), 1e-4);
        assertEquals(12, position.getDouble("longitude"), 1e-4);
        assertEquals(8, position.getDouble("precision"), 1e-4);
        assertEquals(90, position.getDouble("bearing"), 1e-4);
    }

    @Test
    public void forwardingSendsEightFixesInOneRequestUntilStopped() throws Exception {
        start();
        settle();
        GetPosition position = bridge("GetPosition");
        ((SetLoginInfo) bridge("SetLoginInfo")).setLoginInfo(serve("{\"status\":1}"), "C", "K", "U", "P");
        StartStopGPSForwarding forwarding = bridge("StartStopGPSForwarding");
        forwarding.startGPSForwarding(10, 1);
        for (int i = 1; i <= 8; i++) {
            // Latitudes 55.01 to 55.08, one per fix.
            collect(position, 55 + i / 100.0);
            if (i == 4) {
                // This fix is dropped, so the batch holds eight commands and none at latitude 50.
                position.onLocationChanged(fix(50, 5)); // same HH:mm:ss as the last one kept
            }
        }
        for (int i = 0; i < 200 && requests.isEmpty(); i++) {
            Thread.sleep(50); // no idle: see settle()
        }
        assertEquals(1, requests.size());
        assertTrue(requests.get(0), requests.get(0).startsWith("/?null json=")); // the login goes in the body, not the URL
        // The tokener reads the first JSON value after json=, so anything after that value is
        // ignored.
        JSONObject sent = new JSONObject(new JSONTokener(requests.get(0).split("json=")[1]));
        assertEquals("C K U P", sent.getString("contract") + " " + sent.getString("apikey") + " "
                + sent.getString("username") + " " + sent.getString("password"));
        JSONArray commands = sent.getJSONArray("commands");
        assertEquals(8, commands.length());
        for (int i = 0; i < 8; i++) {
            JSONObject command = commands.getJSONObject(i);
            assertEquals("RegisterRawGPSLocation", command.getString("command"));
            assertEquals(55 + (i + 1) / 100.0, command.getDouble("latitude"), 1e-4);
            assertEquals(12, command.getDouble("longitude"), 1e-4);
            assertEquals(5, command.getDouble("precision"), 1e-4);
            assertTrue(command.getString("time").matches("\\d\\d:\\d\\d:\\d\\d"));
            assertTrue(command.getString("date").matches("\\d{4}-\\d\\d-\\d\\d"));
        }
        // After the status 1 answer, all eight fixes are marked sent.
        assertEquals(8, GetPosition.geoLocationData.isSent.size());
        assertFalse(GetPosition.geoLocationData.isSent.contains(false));

        forwarding.stopGPSForwarding();
        collect(position, 57);
        // With forwarding stopped, the new fix is not collected and the count stays at eight.
        assertEquals(8, GetPosition.geoLocationData.latitude.size());
    }

    @Test
    public void aBatchThatFailsOrIsRejectedStaysUnsentAndGoesWithTheNextFix() throws Exception {
        start();
        settle();
        GetPosition position = bridge("GetPosition");
        SetLoginInfo login = bridge("SetLoginInfo");
        login.setLoginInfo("http://127.0.0.1:1/", "C", "K", "U", "P"); // nothing listens there
        ((StartStopGPSForwarding) bridge("StartStopGPSForwarding")).startGPSForwarding(10, 1);
        for (int i = 1; i <= 8; i++) {
            collect(position, 55 + i / 100.0);
        }
        drain();
        // The connection to port 1 fails, so none of the eight is marked sent.
        assertFalse(GetPosition.geoLocationData.isSent.contains(true));
        login.setLoginInfo(serve("{\"status\":0}"), "C", "K", "U", "P");
        // This ninth fix triggers a send that carries the eight unsent fixes with it: nine
        // commands.
        collect(position, 56);
        drain();
        assertEquals(9, new JSONObject(new JSONTokener(requests.get(0).split("json=")[1])).getJSONArray("commands").length());
        // Status 0 counts as rejected, so all nine stay unsent.
        assertFalse(GetPosition.geoLocationData.isSent.contains(true));
    }

    @Test
    public void collectedPositionsSurviveANewGetPositionAndDayOldOnesAreDropped() throws Exception {
        GeoLocationData saved = new GeoLocationData();
        // Two positions 25 hours and 1 hour old, each with latitude equal to its age in hours.
        for (int age : new int[]{25, 1}) {
            saved.latitude.add((float) age);
            saved.longitude.add(12f);
            saved.precision.add(5f);
            saved.time.add("12:00:00");
            saved.day.add("2024-01-01");
            saved.epochTime.add(System.currentTimeMillis() - age * 3600_000L);
            saved.isReadFromGetLog.add(false);
            saved.isSent.add(false);
        }
        // Serialized into the app's private file GeoData, which a new GetPosition reads back.
        try (ObjectOutputStream out = new ObjectOutputStream(app().openFileOutput("GeoData", 0))) {
            out.writeObject(saved);
        }
        WebViewActivity activity = start();
        settle();
        ((StartStopGPSForwarding) bridge("StartStopGPSForwarding")).startGPSForwarding(10, 1);
        // Adds a fix at latitude 3 to the loaded data, which keeps it in GeoData.
        collect(new GetPosition(activity, activity), 3);
        GetPosition.geoLocationData = new GeoLocationData();
        new GetPosition(activity, activity);
        // Reloading drops the 25-hour-old entry and keeps the 1-hour one and the new fix: [1, 3].
        assertEquals(Arrays.asList(1f, 3f), GetPosition.geoLocationData.latitude);
    }
}
