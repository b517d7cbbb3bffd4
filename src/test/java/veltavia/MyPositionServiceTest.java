/*
 * Drives MyPositionService and the MyPosition page bridge under Robolectric, feeding simulated GPS
 * readings through the shadow LocationManager and checking the requests sent to the served
 * endpoint and the javascript: answers that js() returns. Both classes keep their shared state in
 * static fields, so reset clears them around each test. fix() is the only way readings arrive
 * here: it advances an elapsed-time counter, then idles the main looper for the report interval so
 * the service's delayed checks run in between. The last test works on LocationUpdate and
 * AlertDialogActivity directly, through the "gpsnotificationisopen" preference they share.
 */
package veltavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import basicfunctions.SetLoginInfo;
import garsavio.dk.microbizzv2.AlertDialogActivity;
import garsavio.dk.microbizzv2.AppTest;
import garsavio.dk.microbizzv2.R;

public class MyPositionServiceTest extends AppTest {
    /**
     * Elapsed-realtime clock of the readings, in nanoseconds; it starts at 0 in each test, since
     * JUnit makes a new instance per test.
     */
    private long nanos;

    /**
     * Runs before and after each test because the fields are static, so values one test leaves
     * would carry into the next; 15000 is also the wait fix() uses.
     */
    @Before
    @After
    public void reset() {
        MyPositionService.isRunning = MyPositionService.GPSisActive = MyPositionService.ShouldBeForwarding = false;
        MyPositionService.distanceToReportServer = MyPositionService.distanceBareableAccuracy = 0;
        MyPositionService.timeToReportServer = 15000;
        MyPositionService.accurateLocation = MyPosition.MyCurrentPosition = null;
        MyPosition.gps = null;
        MyPosition.TempGPSHandlerRunning = MyPosition.tempGPSisPaused = false;
    }

    /** A fix from the GPS, then as long as the service waits between its checks. */
    private void fix(double latitude, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(12);
        fix.setAccuracy(accuracy);
        // Adds 600 s per call, so readings carry 600 s, 1200 s, 1800 s and so on, each newer than
        // the one before.
        fix.setElapsedRealtimeNanos(nanos += 600_000_000_000L);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Waits timeToReportServer ms on the main looper (30000 after reportAfterSeconds(30)), so
        // the service acts on this reading before the next comes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MyPositionService.timeToReportServer));
    }

    private JSONObject command(int request) throws Exception {
        assertTrue(requests.get(request).startsWith("/?null json=")); // the login goes in the body, not the URL
        // The JSON is everything after "json=", parsed as one object; its contract and apikey must
        // be the "C" and "K" given to setLoginInfo.
        JSONObject sent = new JSONObject(new JSONTokener(requests.get(request).split("json=")[1]));
        assertEquals("C K", sent.getString("contract") + " " + sent.getString("apikey"));
        return sent.getJSONArray("commands").getJSONObject(0);
    }

    @Test
    public void reportAfterDistanceSendsFarAndAccurateFixesUntilStopped() throws Exception {
        start();
        ((SetLoginInfo) bridge("SetLoginInfo")).setLoginInfo(serve("{}"), "C", "K", "U", "P");
        MyPosition page = bridge("MyPosition");
        page.reportAfterSeconds(30);
        assertEquals(30000, MyPositionService.timeToReportServer);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("ShouldBeForwarding", false));
        // Robolectric only records the started service, so the recorded intent is run by hand
        // through a ServiceController.
        page.reportAfterDistance(500, 10);
        Intent started = shadowOf(app()).getNextStartedService();
        ServiceController<MyPositionService> service =
                Robolectric.buildService(MyPositionService.class, started).create().startCommand(0, 1);
        idle();
        // Expected: 55.0 is sent at once; 55.001, about 111 m away and under 500 m, is not; of the
        // two at 55.1, about 11 km away, only the one with accuracy 15, not 16, is sent, making
        // two requests.
        fix(55.0, 10);
        awaitRequests(1);
        fix(55.001, 10);
        fix(55.1, 16);
        fix(55.1, 15);
        awaitRequests(2);
        assertEquals(2, requests.size());
        assertEquals("RegisterRawGPSLocation", command(0).getString("command"));
        assertEquals(55.0, command(0).getDouble("latitude"), 1e-6);
        assertEquals(55.1, command(1).getDouble("latitude"), 1e-6);
        assertEquals(15, command(1).getDouble("precision"), 1e-6);
        assertTrue(command(1).getString("time").matches("\\d\\d:\\d\\d:\\d\\d"));

        shadowOf(app()).getNextStoppedService(); // setLoginInfo's restart
        // stopService(false) must stop nothing; only stopService(true) stops the service that
        // reportAfterDistance started.
        page.stopService(false);
        assertNull(shadowOf(app()).getNextStoppedService());
        page.stopService(true);
        assertEquals(started.getComponent(), shadowOf(app()).getNextStoppedService().getComponent());
        service.destroy();
        assertFalse(MyPositionService.isRunning || MyPositionService.GPSisActive);
    }

    @Test
    public void getCurrentPositionWaitsForAFixOfAccuracy50OrBetter() throws Exception {
        start();
        ((MyPosition) bridge("MyPosition")).getCurrentPosition("pos", 4);
        String answer = js();
        long heard = 0;
        // Polls up to 200 times 50 ms. Readings at accuracy 51 come until 1.5 s after
        // MyCurrentPosition is first set, then readings at 50, so an answer at 56.5 shows that 51
        // was refused and 50 accepted.
        for (int i = 0; i < 200 && !answer.startsWith("javascript:pos("); i++) {
            Thread.sleep(50);
            if (heard == 0 && MyPosition.MyCurrentPosition != null) {
                heard = System.currentTimeMillis();
            }
            boolean accurate = heard > 0 && System.currentTimeMillis() - heard > 1500; // the page waits in 1 s steps
            fix(accurate ? 56.5 : 56.0, accurate ? 50 : 51);
            answer = js();
        }
        // The object runs from the first '{' to just before the last character, the closing
        // parenthesis of pos(...).
        JSONObject position = new JSONObject(answer.substring(answer.indexOf('{'), answer.length() - 1));
        assertTrue(answer, answer.startsWith("javascript:pos(4,0,"));
        assertEquals(56.5, position.getDouble("latitude"), 1e-4);
        assertEquals(50, position.getDouble("precision"), 1e-4);
        // Up to 100 rounds, each idling the main looper by 5 s.
        for (int i = 0; i < 100 && MyPosition.gps != null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        assertNull(MyPosition.gps); // the temporary GPS stops 5 s after the answer
    }

    @Test
    public void aPositionThatStaysInaccurateIsAnsweredAfterTenSecondsAndTheWaitForTheClientEnds() throws Exception {
        start();
        // No reading is fed in this test, so this stored position at accuracy 80 is never
        // improved.
        MyPosition.MyCurrentPosition = new MyPositionData();
        MyPosition.MyCurrentPosition.latitude = 57;
        MyPosition.MyCurrentPosition.accuracy = 80;
        ((MyPosition) bridge("MyPosition")).getCurrentPosition("pos", 5);
        MyPosition.gps = null; // the GPS helper is gone before its client connected
        drainAsyncTasks(3);
        String answer = js();
        // Polls up to 150 times 100 ms, about 15 s.
        for (int i = 0; i < 150 && !answer.startsWith("javascript:pos("); i++) {
            Thread.sleep(100);
            answer = js();
        }
        assertTrue(answer, answer.startsWith("javascript:pos(5,0,"));
        assertEquals(80, new JSONObject(answer.substring(answer.indexOf('{'), answer.length() - 1)).getDouble("precision"), 1e-4);
    }

    @Test
    public void aMissingFixOpensTheGpsPromptOnceAndItsButtonsClearTheFlag() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app());
        LocationUpdate gps = new LocationUpdate(app());
        gps.onLocationChanged(null);
        gps.onLocationChanged(null);
        Intent prompt = shadowOf(app()).getNextStartedActivity();
        assertEquals(AlertDialogActivity.class.getName(), prompt.getComponent().getClassName());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(preferences.getBoolean("gpsnotificationisopen", false));

        AlertDialogActivity dialog = Robolectric.buildActivity(AlertDialogActivity.class, prompt).setup().get();
        dialog.findViewById(R.id.openGPSSettingsButton).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(dialog).getNextStartedActivity().getAction());
        assertTrue(dialog.isFinishing());
        assertFalse(preferences.getBoolean("gpsnotificationisopen", true));

        // Sets the flag again so that the cancel button's clearing of it can be seen.
        preferences.edit().putBoolean("gpsnotificationisopen", true).commit();
        dialog = Robolectric.buildActivity(AlertDialogActivity.class, prompt).setup().get();
        dialog.findViewById(R.id.DialogCancelButton).performClick();
        assertTrue(dialog.isFinishing());
        assertNull(shadowOf(dialog).getNextStartedActivity());
        assertFalse(preferences.getBoolean("gpsnotificationisopen", true));
    }
}
