/*
 * Bridges a web page's JavaScript to device location. Methods marked @JavascriptInterface start,
 * stop and configure MyPositionService through its static fields, and getCurrentPosition answers a
 * one-off request by calling a named JavaScript function in WebViewActivity's web view. When the
 * service is not running or its GPS is inactive, a temporary LocationUpdate held in the static gps
 * field is started, and a background thread polls the static MyCurrentPosition until its accuracy
 * is 50 or less. Afterwards, if the service's GPS is off, a Handler stops the temporary GPS five
 * seconds later, and keeps postponing while a fetch is still in progress.
 */
package veltavia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import garsavio.dk.microbizzv2.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

public class MyPosition {

    SharedPreferences sharedPref;
    Context context;
    /**
     * Static and shared by every instance; the polling thread reads it again on each check, so a
     * newer position written between checks is picked up.
     */
    public static MyPositionData MyCurrentPosition;
    /**
     * Taken from WebViewActivity.activity when the instance is created, and used only to post the
     * JavaScript callback onto the UI thread.
     */
    Activity activity = WebViewActivity.activity;
    /**
     * Set while a polling thread runs; a pending stop of the temporary GPS sees it and waits five
     * more seconds instead of stopping.
     */
    Boolean fetchingPosition = false;
    Handler TempGPShandler;
    Runnable stopTempGPSRunnable;
    /**
     * Static so that the static stopTempGPS can release it; it stays null until startTempGPS
     * creates one.
     */
    static LocationUpdate gps;
    /**
     * True from the moment a delayed stop is scheduled until it runs; while true, startTempGPS
     * returns without touching gps.
     */
    static boolean TempGPSHandlerRunning = false;
    static boolean tempGPSisPaused = false;


    /**
     * The Handler is created on the calling thread and uses its Looper, so the delayed stop runs
     * on that thread.
     */
    public MyPosition(Context context){
        this.context = context;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        TempGPShandler = new Handler();
        stopTempGPSRunnable = new Runnable() {
            @Override
            public void run() {
                if(fetchingPosition){
                    Log.d("stopTempGPSin5seconds","Whoops, still waiting for position, lets wait 5 more seconds!");
                    stopTempGPSin5seconds();
                }else {
                    Log.d("stopTempGPSin5seconds", "5 seconds passed stop tempGPS");
                    TempGPSHandlerRunning = false;
                    stopTempGPS();
                }
            }
        };
    }

    /**
     * Does nothing if the service is already running; otherwise it starts it, as a foreground
     * service on Android O and later, and clears both distance thresholds.
     */
    @JavascriptInterface
    public void startService(){
        if(MyPositionService.isRunning){
            Log.d("service","Ignore start, already running");
            return;
        }else{
            Log.d("service","Starting service now");
            Intent intent = new Intent(context, MyPositionService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            MyPositionService.distanceToReportServer = 0;
            MyPositionService.distanceBareableAccuracy = 0;
        }
    }

    @JavascriptInterface
    public void stopService(Boolean forceStop){
        if(forceStop)MyPositionService.ShouldBeForwarding = false;
        if(!MyPositionService.ShouldBeForwarding) {
            Intent intent = new Intent(context, MyPositionService.class);
            context.stopService(intent);
        }else{
            Log.d("PositionStopService",String.valueOf(MyPositionService.ShouldBeForwarding));
            Log.d("PositionStopService",String.valueOf(MyPositionService.NeedPositionNow));
            Log.d("PositionStopService","Dont stop, as we quickly need the position");
        }
    }


    /**
     * Stops and then starts the service with a fresh intent, without checking isRunning and
     * without changing any of its static settings.
     */
    public static void restartService(Context context){
        Log.d("Service", "Restarting service!!!");
        Intent intent = new Intent(context, MyPositionService.class);
        context.stopService(intent);
        Intent intent2 = new Intent(context, MyPositionService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent2);
        } else {
            context.startService(intent2);
        }
    }


    @JavascriptInterface
    public void reportAfterSeconds(int seconds){
        Log.d("positionRASeconds", "ran " + seconds * 1000);
        startService();
        SharedPreferences.Editor editor = sharedPref.edit();
        // Stored in shared preferences as well as in the static field, so the value outlasts the
        // process.
        editor.putBoolean("ShouldBeForwarding", true);
        editor.apply();
        MyPositionService.ShouldBeForwarding = true;
        MyPositionService.timeToReportServer = seconds * 1000;
        MyPositionService.distanceToReportServer = 0;
        MyPositionService.distanceBareableAccuracy = 0;
    }

    @JavascriptInterface
    public void getCurrentPosition(final String cb, final int id){
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final boolean isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!isEnabled) {
            Log.d("MyPosition", "GPS is not enabled! dont start anything then.");
            return;
        }

        // A temporary GPS is needed whenever the service is not running or is running without its
        // own GPS active.
        if(!MyPositionService.isRunning){
            Log.d("Service","is not running, start/resume temp GPS");
            startTempGPS();
        }else if(!MyPositionService.GPSisActive){
            Log.d("Service","is running, but gps is not active start temp GPS");
            startTempGPS();
        }else{
            Log.d("Service","is running, don't start temp GPS");
        }

        // Waits in the background until a position with accuracy of at most 50 is known, or for
        // 10 seconds, then hands the position to the given JavaScript callback.
        Thread positionThread = new Thread(new Runnable() {

            public void run() {
                int counter = 0;
                final JSONObject jsonObject = new JSONObject();
                fetchingPosition = true;

                // Here a position already exists, so the loop only waits for better accuracy;
                // after 10 one-second tries, or once gps says it cannot get a location, the less
                // precise position is sent anyway.
                if(MyCurrentPosition != null){
                    while (MyCurrentPosition != null && MyCurrentPosition.accuracy > 50){
                        Log.d("TempGPS Position","not precise enough, wait a second");
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if(gps != null && !gps.canGetLocation())break;
                        if (++counter >= 10) {
                            Log.d("TempGPS Position","Not precise enough after 10 tries");
                            break;
                        }
                    }
                    if(MyCurrentPosition == null){
                        Log.d("TempGPS GetPosition", "----- Location er stadig null -----");
                        return;
                    }
                    if(MyCurrentPosition == null)Thread.currentThread().interrupt();
                    Log.d("TempGPS Position","precise enough, return position!");
                    Log.d("TempGPS GetPosition","----- Location[lat,lon,acc] = [" + MyCurrentPosition.latitude + "," + MyCurrentPosition.longitude + "," + MyCurrentPosition.accuracy + "] -----");

                    // The doubles are narrowed to float before being put in the JSON, so the
                    // values sent carry float precision.
                    float latitude = (float) MyCurrentPosition.latitude;
                    float longitude = (float) MyCurrentPosition.longitude;
                    float bearing = (float) MyCurrentPosition.bearing;
                    float precision = (float) MyCurrentPosition.accuracy;
                    try {
                        jsonObject.put("latitude", latitude);
                        jsonObject.put("longitude", longitude);
                        jsonObject.put("precision", precision);
                        jsonObject.put("bearing", bearing);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WebViewActivity.webView.load("javascript:" + cb + "(" + id + ",0," + jsonObject.toString() + ")", null);
                        }
                    });
                    // The temporary GPS is kept alive only as long as the service's own GPS is
                    // inactive, and then stopped after a delay.
                    if(!MyPositionService.GPSisActive) {
                        Log.d("TempGPS", "Service GPS is not active!");
                        stopTempGPSin5seconds();
                    }else{
                        Log.d("TempGPS", "Service GPS is active!");
                    }
                    fetchingPosition = false;
                    return;
                }
                Log.d("GetPosition", "----- Location er null -----");

                // Here no position was known yet, so the loop waits both for one to appear and for
                // accuracy 50 or less. counter is checked before the sleep, so at most 10 seconds
                // pass.
                while (MyCurrentPosition == null || MyCurrentPosition.accuracy > 50) {
                Log.d("TempGPS GetPosition", "----- Location er null -----");
                    Log.d("TempGPS Position","not precise enough, wait a second");
                    if (counter >= 10) {
                        Log.d("TempGPS Position","Failed after 10 tries");
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    counter++;
                }

                // After a timeout with no position at all, the thread returns without calling the
                // callback and without clearing fetchingPosition.
                if(MyCurrentPosition == null){
                    Log.d("TempGPS GetPosition", "----- Location er stadig null -----");
                    return;
                }

                Log.d("TempGPS GetPosition", "----- Location[lat,lon] = [" + MyCurrentPosition.latitude + "," + MyCurrentPosition.longitude + "] -----");

                float latitude = (float) MyCurrentPosition.latitude;
                float longitude = (float) MyCurrentPosition.longitude;
                float bearing = (float) MyCurrentPosition.bearing;
                float precision = (float) MyCurrentPosition.accuracy;
                try {
                    jsonObject.put("latitude", latitude);
                    jsonObject.put("longitude", longitude);
                    jsonObject.put("precision", precision);
                    jsonObject.put("bearing", bearing);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WebViewActivity.webView.load("javascript:" + cb + "(" + id + ",0," + jsonObject.toString() + ")", null);
                    }
                });

                if(!MyPositionService.GPSisActive) {
                    Log.d("TempGPS", "Service GPS is not active!");
                    stopTempGPSin5seconds();
                }else{
                    Log.d("TempGPS", "Service GPS is active!");
                }
                fetchingPosition = false;
            }
        });
        positionThread.start();
    }

    @JavascriptInterface
    public void reportAfterDistance(int distance, int accuracy){
        startService();
        if(accuracy < 15){
            accuracy = 15;
        }
        MyPositionService.timeToReportServer = 15000;
        MyPositionService.distanceToReportServer = distance;
        MyPositionService.distanceBareableAccuracy = accuracy;

    }

    /**
     * Started after each new LocationUpdate in startTempGPS, so that updates are requested on the
     * UI thread once the client has had time to connect.
     */
    private class MypositionCheckingGoogleApiClientAsynctask extends AsyncTask<Void, Void, Void> {

        // Runs in UI before background thread is called
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // This is run in a background thread
        @Override
        protected Void doInBackground(Void... params) {
            // Waits for the client to connect, for 10 seconds at most, and not once the GPS helper is gone
            int counter = 0;
            while(true) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(gps == null || gps.isGoogleApiClientConnected() || ++counter >= 10){
                    break;
                }
            }
            return null;
        }

        // This runs in UI when background thread finishes
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A client that connects later starts the updates in its onConnected
            if(gps != null) gps.startUpdatesButtonHandler();
        }
    }

    /**
     * While a delayed stop is pending nothing happens. Otherwise an existing gps is either resumed
     * or stopped, and in both cases execution goes on to create and start a new LocationUpdate.
     */
    private void startTempGPS(){
        Log.d("TempGPS","Ran start GPS");
        if(gps != null){
            if(TempGPSHandlerRunning){
                Log.d("TempGPS","TempGPSHandler is still running, don't do anything yet");
                return;
            }
            if(tempGPSisPaused){
                Log.d("TempGPS","gps might be paused, resume!");
                gps.resume();
                tempGPSisPaused = false;
            }else{
                Log.d("TempGPS","gps needs to be restarted, reboot engaged!");
                stopTempGPS();
            }
        }
        Log.d("TempGPS","Starting GPS");
        gps = new LocationUpdate(context);
        gps.start();
        new MypositionCheckingGoogleApiClientAsynctask().execute();
    }

    /**
     * The pending stop is removed first, so only one is queued and each call restarts the
     * five-second wait.
     */
    private void stopTempGPSin5seconds(){
        Log.d("stopTempGPSin5seconds","Stopping GPS in 5 seconds");
        TempGPShandler.removeCallbacks(stopTempGPSRunnable);
        TempGPSHandlerRunning = true;
        TempGPShandler.postDelayed(stopTempGPSRunnable, 5000);
    }

    /**
     * Only stops and clears gps when its client is connected; otherwise the reference is kept.
     */
    public static void stopTempGPS(){
        Log.d("TempGPS","Stopping GPS!");
        if(gps != null && gps.isGoogleApiClientConnected()){
            gps.stopUpdatesButtonHandler();
            gps.stop();
            gps = null;
        }else{
            Log.e("TempGPS","Variable gps is null, this should not happenJp");
        }
    }

    /**
     * The flag makes repeat calls harmless; gps must not be null here.
     */
    private void pauseTempGPS(){
        Log.d("TempGPS","pausing GPS!");
        if(!tempGPSisPaused){
            gps.pause();
            tempGPSisPaused = true;
        }
    }


    /**
     * Needs a non-null gps; it only logs the connection state.
     */
    private void isConntectedToGoogleAPI(){
        Log.e("GPS", "isGoogleApiClientConnected: " + gps.isGoogleApiClientConnected());
    }


    /**
     * Only acts when the service is not running. stopService(false) stops it only when it is not
     * forwarding, and then the service is started with forwarding and check-in tracking on,
     * self-restart off and both distance thresholds cleared.
     */
    @JavascriptInterface
    public void forceGPSTracking(){
        if(MyPositionService.isRunning){
            Log.d("service","Ignore start, already running");
        }else{
            if(!MyPositionService.GPSisActive && !TempGPSHandlerRunning){
                stopService(false);
            }
            Log.d("service","Starting service now");
            Intent intent = new Intent(context, MyPositionService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            MyPositionService.SelfRestart = false;
            MyPositionService.ShouldBeForwarding = true;
            MyPositionService.CheckinTracking = true;
            MyPositionService.distanceToReportServer = 0;
            MyPositionService.distanceBareableAccuracy = 0;
        }
    }

    @JavascriptInterface
    public void endForceGPSTracking(){
        if(!TempGPSHandlerRunning || !MyPositionService.ShouldBeForwarding){
            //stop service
            Log.d("TempGPS","TempGPSHandler is still running, don't do anything yet");
            stopService(false);
        }
    }
}
