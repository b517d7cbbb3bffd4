/*
 * Runs as a started service that keeps location updates going and checks every timeToReportServer
 * milliseconds whether to post the newest fix to the server saved with the login. The repeating
 * reporter runs on the main-thread handler and reads accurateLocation. It drops a fix that is
 * unchanged, too inaccurate or too close to the last one sent, then starts a new thread for the
 * HTTP post so the network call stays off the main thread. The static limits are read again on
 * every check, so changing them takes effect at the next one. onDestroy removes the reporter and
 * stops the updates.
 */
package veltavia;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

import garsavio.dk.microbizzv2.R;

public class MyPositionService extends Service {

    public static boolean isRunning = false;
    public static boolean GPSisActive = false;
    public static boolean ShouldBeForwarding = false;
    public static boolean NeedPositionNow = false;
    public static boolean SelfRestart = true; // Android starts the service again after it was killed
    public static boolean CheckinTracking = false;
    public static int distanceToReportServer = 0; // meters from the last position sent
    public static int distanceBareableAccuracy = 0; // worst accuracy sent, 0 means any
    public static long timeToReportServer = 15000; // milliseconds between checks
    public static MyPositionData accurateLocation; // the newest fix, set by LocationUpdate

    private LocationUpdate gps;
    private MyPositionData lastSent;
    private Handler handler = new Handler();
    /**
     * The reporter posts itself again after each run, so it repeats until onDestroy removes it;
     * each run reads the current delay.
     */
    private Runnable reporter = new Runnable() {
        @Override
        public void run() {
            reportPosition();
            handler.postDelayed(this, timeToReportServer);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android O a started service must go to the foreground soon after it starts. This
        // call runs on every start command, not only the first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.garsavio)
                    .setContentTitle(getString(R.string.app_name))
                    .build());
        }
        // isRunning makes a repeated start command keep the one LocationUpdate and reporter
        // instead of adding a second loop.
        if (!isRunning) {
            isRunning = true;
            // The stored preference can only switch forwarding on here; a stored false leaves a
            // true static flag as it is.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ShouldBeForwarding", false)) {
                ShouldBeForwarding = true;
            }
            gps = new LocationUpdate(this);
            gps.start();
            gps.startUpdatesButtonHandler();
            GPSisActive = true;
            handler.postDelayed(reporter, timeToReportServer);
        }
        return SelfRestart ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(reporter);
        if (gps != null) {
            gps.stopUpdatesButtonHandler();
            gps.stop();
        }
        isRunning = false;
        GPSisActive = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Sends the newest fix when it is new, accurate enough and far enough from the last one sent
    private void reportPosition() {
        final MyPositionData position = accurateLocation;
        // A fix that is the same object as the last one sent is skipped, as is every fix while
        // forwarding is off.
        if (!ShouldBeForwarding || position == null || position == lastSent) {
            return;
        }
        // With a limit of 20, a fix with accuracy 35 is dropped; a limit of 0 lets every accuracy
        // through.
        if (distanceBareableAccuracy > 0 && position.accuracy > distanceBareableAccuracy) {
            return;
        }
        // The first fix after start has no lastSent and always passes. With distanceToReportServer
        // at 50, a fix 30 from the last one sent is dropped.
        if (lastSent != null && position.distanceFrom(lastSent) < distanceToReportServer) {
            return;
        }
        // lastSent is set before the post runs, so a fix whose post fails is not tried again.
        lastSent = position;
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendToMBServer(position);
            }
        }).start();
    }

    // The login's server gets a RegisterRawGPSLocation command in the body, as GetPosition.sendGEODataToMBServer sends them
    private void sendToMBServer(MyPositionData position) {
        try {
            JSONObject command = new JSONObject();
            command.put("command", "RegisterRawGPSLocation");
            command.put("latitude", position.latitude);
            command.put("longitude", position.longitude);
            command.put("precision", position.accuracy);
            command.put("time", position.current_time);
            command.put("date", position.day);

            JSONObject jsRequest = new JSONObject();
            // Each login value lives in a preferences file named like its key, and a missing value
            // is sent as an empty string. The first name of each pair is the JSON key; the second
            // is the file and key.
            String[][] loginKeys = {{"contract", "contractnumber"}, {"apikey", "apikey"}, {"username", "username"}, {"password", "password"}};
            for (String[] key : loginKeys) {
                jsRequest.put(key[0], getSharedPreferences(key[1], MODE_PRIVATE).getString(key[1], ""));
            }
            jsRequest.put("commands", new JSONArray().put(command));

            String url = getSharedPreferences("url", MODE_PRIVATE).getString("url", "");
            HttpPost httpPost = new HttpPost(url);
            // The whole request becomes one form field. For example, {"a":1} is sent as
            // json=%7B%22a%22%3A1%7D.
            httpPost.setEntity(new StringEntity("json=" + URLEncoder.encode(jsRequest.toString(), "utf-8"), "utf-8"));
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=utf-8");
            String result = EntityUtils.toString(new DefaultHttpClient().execute(httpPost).getEntity());
            Log.d("MyPositionService", "json response = " + result);
        } catch (Exception e) {
            Log.d("MyPositionService", "Exception = " + e.getMessage());
        }
    }
}
