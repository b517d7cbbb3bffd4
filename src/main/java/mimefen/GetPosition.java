/*
 * Collects device locations from three fused-location clients, answers position requests from the
 * web page, buffers forwarded points in a private file and posts them in batches to a server URL
 * read from preferences. All three clients report to the one onLocationChanged listener: the fresh
 * client serves getPosition with a single update, while the time and distance clients feed the
 * buffer whenever StartStopGPSForwarding has set its active flag. Points live in the static
 * geoLocationData as parallel lists, one index per point, and each new point is saved to the file
 * and counted in a preference. At eight unsent points, or on the 15-minute timer,
 * sendGEODataToMBServer reloads the file, posts the unsent points and keeps them marked sent only
 * when the reply does not signal failure. The constructor connects the clients, restores the
 * counter, starts the timer and prunes points 24 hours old or older.
 */
package mimefen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import garsavio.dk.microbizzv2.WebViewActivity;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

public class GetPosition implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * These statics are shared with StartStopGPSForwarding, which overwrites them when forwarding
     * starts or stops; a displacement of 0 places no distance limit on the distance request.
     */
    public static long DIST_MOVE_METERS = 0;
    public static long TIME_INTERVAL = 300 * 1000; // Update location every 5 minutes, fastest posible to update every 4 minutes
    /**
     * Integer arithmetic gives 300000 / 60 = 5000, then 5000 * 60 = 300000, minus 60000 = 240000
     * ms, so the fastest interval is 4 minutes.
     */
    public static long TIME_FASTEST_INTERVAL = (TIME_INTERVAL / 60 * 60) - 60000;
    public static long DIST_INTERVAL = 300 * 1000; // Update location every 5 minutes, fastest posible to update every 4 minutes
    /**
     * Same arithmetic as the time interval: 300000 - 60000 = 240000 ms.
     */
    public static long DIST_FASTEST_INTERVAL = (DIST_INTERVAL / 60 * 60) - 60000;
    /**
     * Both fresh intervals keep the Java default of 0 unless assigned, and
     * fresh_createLocationRequest reads them as they stand.
     */
    public static long FRESH_INTERVAL;
    public static long FRESH_FASTEST_INTERVAL;

    // The GoogleApiClient aka. location provider.
    public static GoogleApiClient dist_mGoogleApiClient, time_mGoogleApiClient, fresh_mGoogleApiClient;
    /**
     * Read by getPosition: while false, no fresh update is requested there, and getPosition only
     * returns whatever fresh location is already stored.
     */
    public static boolean turnGPSOn = false;
    /**
     * Static so StartStopGPSForwarding can change the intervals on the existing requests; the time
     * and distance requests are built in the clients' onConnected callbacks, so they are null
     * until those run.
     */
    public static LocationRequest time_mLocationRequest, dist_mLocationRequest, fresh_mLocationRequest;
    protected Location time_mLastLocation, dist_mLastLocation, fresh_mLastLocation;
    public static Location mCurrentLocation;
    /**
     * Each point is spread over eight parallel lists (latitude, longitude, precision, time, day,
     * epochTime, isReadFromGetLog, isSent) that must stay the same length, because every read and
     * removal uses one index across all of them; loadGEOLocations replaces the whole object.
     */
    public static GeoLocationData geoLocationData = new GeoLocationData();
    /**
     * Threshold for the unsent-point counter; reaching it in onLocationChanged starts an upload.
     */
    public static int amountBeforeSend = 8;
    HttpPost httpPost;
    /**
     * Stays true here, so onConnected always creates and starts the time request.
     */
    private boolean mRequestingLocationUpdates = true;
    private boolean fromGetPosition = false;
    /**
     * Set before an upload started from onLocationChanged and cleared at the end of the background
     * task, so new points do not start a second upload while one is running.
     */
    private boolean sendingInProgress = false;
    private boolean firstRequestAfterNewParameters = false;
    /**
     * Set when getPosition starts the fresh request and cleared by freshStopLocationUpdates, so
     * repeated page calls do not stack up fresh requests.
     */
    private boolean isRequesting = false;
    /**
     * Counts points stored since the last successful upload; it is mirrored in the geoDataAmount
     * preference so the count survives a restart.
     */
    private int geoDataAmountCounter = 0;
    private Timer timer;
    private MyTimerTask myTimerTask;
    private SharedPreferences geoDataAmountToBeSent;
    Context context;
    Activity activity;

    /**
     * connect() returns at once and each client's onConnected runs later, so the location requests
     * do not exist yet when the constructor finishes. The timer is started before deleteOldGeoData
     * runs its load, prune and save.
     */
    public GetPosition(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;

        timeBuildGoogleApiClient();
        distBuildGoogleApiClient();
        freshBuildGoogleApiClient();

        // Restores the unsent-point counter saved by a previous run; it starts at 0 when the key
        // is missing.
        geoDataAmountToBeSent = activity.getSharedPreferences("geoDataAmount", Context.MODE_PRIVATE);
        geoDataAmountCounter = geoDataAmountToBeSent.getInt("geoDataAmount", 0);

        // The TimerTask runs on the Timer's own thread; MyTimerTask hands the upload over to the
        // UI thread.
        timer = new Timer();
        myTimerTask = new MyTimerTask();

        timer.schedule(myTimerTask, 10000, 900000); // 10 seconds delayed start, repeat interval = 15 min
        deleteOldGeoData(); // Deletes any points 24 hours old or older
    }

    // Called via JS.
    @JavascriptInterface
    @TargetApi(17)
    public void getPosition(final String cb, final int id) { // cb = name of the js callback function

        // Cleared again by the next onLocationChanged and read nowhere else here.
        fromGetPosition = true;

        Log.d("GetPosition", "cb = '" + cb);
        Log.d("GetPosition", "id = '" + id);

        // Get the freshest location by starting the listener; onLocationChanged stops it again after a single update
        if (turnGPSOn && (isRequesting == false)) {
            isRequesting = true;
            freshStartLocationUpdates();
        }

        // Replies at once with the location already stored; a fresh update requested just above
        // arrives later in onLocationChanged, so the answer may come from an earlier update.
        if (fresh_mLastLocation != null) {
            JSONObject jsonObject = new JSONObject();
            Log.d("GetPosition", "----- Location[lat,lon] = [" + fresh_mLastLocation.getLatitude() + "," + fresh_mLastLocation.getLongitude() + "] -----");

            // Casting the double coordinates to float keeps only about seven significant digits.
            float latitude = (float) fresh_mLastLocation.getLatitude();
            float longitude = (float) fresh_mLastLocation.getLongitude();
            float bearing = fresh_mLastLocation.getBearing();
            float precision = fresh_mLastLocation.getAccuracy();

            try {
                jsonObject.put("latitude", latitude);
                jsonObject.put("longitude", longitude);
                jsonObject.put("precision", precision);
                jsonObject.put("bearing", bearing);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // The reply is a page call of the form cb(id, 0, json); for example cb "onPos" and id
            // 7 give onPos(7,0,{"latitude":...,"longitude":...,"precision":...,"bearing":...}).
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebViewActivity.webView.load("javascript:" + cb + "(" + id + ",0," + jsonObject.toString() + ")", null);
                }
            });
        } else {
            // No callback is made on this path, so the page gets no answer for this id.
            Log.d("GetPosition", "----- Location er null -----");
        }
    }


    // While GPS forwarding is active, a location is stored only if its timestamp (HH:mm:ss) differs from the last stored one.
    @Override
    public void onLocationChanged(Location location) {
        // The time, distance and fresh requests all register this object as their listener, so
        // updates from any of them land here and are handled the same way.
        Log.d("GetPosition", "onLocationChanged called!");

        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        Date currentTimeDate = new Date();
        if (!turnGPSOn) {
            freshStopLocationUpdates();
        }
        fresh_mLastLocation = location;


        // Stopping the fresh request on every update makes it deliver at most one location per
        // getPosition start, and it clears isRequesting so the next call can start it again.
        freshStopLocationUpdates();

        mCurrentLocation = location;

        // The stored time, day and epoch come from the device clock at the moment of the callback,
        // not from the location's own fix time.
        String currentTime = formatter.format(currentTimeDate);

        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
        String currentDay = dateformat.format(currentTimeDate);

        long epochTime = currentTimeDate.getTime();

        if (fromGetPosition) {
            fromGetPosition = false;
        }


        if (firstRequestAfterNewParameters) {
            firstRequestAfterNewParameters = false; // Kun direkte efter der er oprettet nye afstands og tids intervaller
        }


        // StartStopGPSForwarding has changed the interval and distance statics, so the distance
        // and time requests are rebuilt from them and re-registered with the next update.
        if (StartStopGPSForwarding.isStartGPSForwardingCalled) {

            StartStopGPSForwarding.isStartGPSForwardingCalled = false;

            firstRequestAfterNewParameters = true;

            // Updates are removed first so that the listener is not left on the old request once
            // the new one is registered.
            distStopLocationUpdates();
            dist_createLocationRequest();
            distStartLocationUpdates();

            timeStopLocationUpdates();
            time_createLocationRequest();
            timeStartLocationUpdates();
        }

        // Without this flag, locations only update mCurrentLocation and fresh_mLastLocation and
        // are not stored or uploaded.
        if (StartStopGPSForwarding.isStartGPSForwardingActive == true) { // Command has been sent to run in the background so lets do it

            if (geoLocationData.latitude.size() > 0) {

                try {
                    // Skips a point whose HH:mm:ss matches the last stored one, so two updates in
                    // the same second store only the first; any exception in this block is
                    // swallowed and the point is dropped.
                    if (!currentTime.equals(geoLocationData.time.get(geoLocationData.latitude.size() - 1))) {
                        geoLocationData.latitude.add((float) mCurrentLocation.getLatitude());
                        geoLocationData.longitude.add((float) mCurrentLocation.getLongitude());
                        geoLocationData.precision.add(mCurrentLocation.getAccuracy());
                        geoLocationData.time.add(currentTime);
                        geoLocationData.day.add(currentDay);
                        geoLocationData.epochTime.add(epochTime);
                        geoLocationData.isReadFromGetLog.add(false);
                        geoLocationData.isSent.add(false); // This is always false here

                        // The whole object is written again for each new point, so the file always
                        // holds every point still kept in memory.
                        saveGEOLocations();

                        // The counter is saved with commit(), which writes synchronously, so the
                        // count is on disk before the upload check below.
                        geoDataAmountCounter++;
                        geoDataAmountToBeSent.edit().putInt("geoDataAmount", geoDataAmountCounter).commit();
                    }
                } catch (Exception e) {
                }


            } else { // Only reached when the list is empty.
                geoLocationData.latitude.add((float) mCurrentLocation.getLatitude());
                geoLocationData.longitude.add((float) mCurrentLocation.getLongitude());
                geoLocationData.precision.add(mCurrentLocation.getAccuracy());
                geoLocationData.time.add(currentTime);
                geoLocationData.day.add(currentDay);
                geoLocationData.epochTime.add(epochTime);
                geoLocationData.isReadFromGetLog.add(false);
                geoLocationData.isSent.add(false); // False when the location has been initially read

                saveGEOLocations();

                geoDataAmountCounter++;
                geoDataAmountToBeSent.edit().putInt("geoDataAmount", geoDataAmountCounter).commit();
            }


            // When 8 or more locations have not been sent to the server we upload them
            if (geoDataAmountCounter >= amountBeforeSend) {
                // Ensures the sending process is not started multiple times
                if (sendingInProgress == false) {
                    // With amountBeforeSend at 8, the eighth stored point starts an upload; the
                    // counter only returns to 0 after a successful reply, so each later point
                    // tries again until one succeeds.
                    sendingInProgress = true;
                    sendGEODataToMBServer();
                }
            }
        }
    }


    // The whole GeoLocationData object is serialized to a private file
    public void saveGEOLocations() {
        // Overwrites the private GeoData file with the serialized object, so GeoLocationData and
        // its contents must be Serializable; any failure is only logged.
        try {
            FileOutputStream fos = activity.openFileOutput("GeoData", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(geoLocationData);
            os.close();
            fos.close();
        } catch (Exception e) {
            Log.d("saveGEOLocations", "Exception = " + e.getMessage());
        }
    }

    /**
     * When the file is missing or unreadable the exception is logged and the in-memory object
     * stays as it was.
     */
    public void loadGEOLocations() {
        try {
            FileInputStream fis = activity.openFileInput("GeoData");
            ObjectInputStream is = new ObjectInputStream(fis);
            geoLocationData = (GeoLocationData) is.readObject();
            is.close();
            fis.close();
        } catch (Exception e) {
            Log.d("loadGEOLocations", "Exception = " + e.getMessage());
        }
    }

    // Send latitude, longitude, precision, time and day
    public void sendGEODataToMBServer() {

        // Load in the geoLocationData
        loadGEOLocations();

        Log.d("GetPosition", "sendGeoDataToMBServer called!");
        // A new client and context are created on each call; the request itself is made in the
        // background task.
        final HttpClient httpclient = new DefaultHttpClient();
        final HttpContext localContext = new BasicHttpContext();

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {


                // Login data and the server URL come from five separate preference files; a
                // missing key gives an empty string.
                SharedPreferences url = activity.getSharedPreferences("url", Context.MODE_PRIVATE);
                SharedPreferences contractnumber = activity.getSharedPreferences("contractnumber", Context.MODE_PRIVATE);
                SharedPreferences apikey = activity.getSharedPreferences("apikey", Context.MODE_PRIVATE);
                SharedPreferences username = activity.getSharedPreferences("username", Context.MODE_PRIVATE);
                SharedPreferences password = activity.getSharedPreferences("password", Context.MODE_PRIVATE);


                String MBServerURL = url.getString("url", "");
                String result = "";
                String MBcontractNumber = contractnumber.getString("contractnumber", "");
                String MBapiKey = apikey.getString("apikey", "");
                String MBusername = username.getString("username", "");
                String MBpassword = password.getString("password", "");

                int validLocations = 0;
                List<Integer> sentIndexes = new ArrayList<>();

                JSONArray jsArray = new JSONArray();
                JSONArray commandArray = new JSONArray();
                JSONObject jsRequest = new JSONObject();

                try {
                    jsRequest.put("contract", MBcontractNumber);
                    jsRequest.put("apikey", MBapiKey);
                    jsRequest.put("username", MBusername);
                    jsRequest.put("password", MBpassword);

                    // Only points with isSent false become RegisterRawGPSLocation commands; for
                    // example ten stored points of which three were already sent give seven
                    // commands and validLocations = 7.
                    for (int i = 0; i < geoLocationData.latitude.size(); i++) {
                        JSONObject command = new JSONObject();

                        if (geoLocationData.isSent.get(i) == false) {
                            command.put("command", "RegisterRawGPSLocation");
                            command.put("latitude", (geoLocationData.latitude.get(i)));
                            command.put("longitude", (geoLocationData.longitude.get(i)));
                            command.put("precision", (geoLocationData.precision.get(i)));
                            command.put("time", (geoLocationData.time.get(i)));
                            command.put("date", (geoLocationData.day.get(i)));
                            // Points are marked sent while the request is built; sentIndexes
                            // records them so a failed reply can undo exactly these marks.
                            geoLocationData.isSent.set(i, true);
                            sentIndexes.add(i);

                            commandArray.put(command);
                            validLocations++;
                        }
                    }
                    jsRequest.put("commands", commandArray);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                String jsString = "";

                try {
                    // Wrapping the object in an array and cutting the first and last character
                    // leaves the same text as the object's own JSON.
                    jsArray.put(jsRequest);
                    jsString = jsArray.toString();
                    jsString = jsString.substring(1, jsString.length() - 1); // strip the surrounding array brackets
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    // The JSON is URL-encoded so it can be the value of the form field json.
                    jsString = URLEncoder.encode(jsString, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The request, login included, goes in the body as the form field json, not in the URL
                String formBody = "json=" + jsString;

                /////// start sending the data to the server gathered above ///////

                if(validLocations>0){
                    try {
                        // The POST is only made when there is at least one unsent point, so an
                        // empty batch never reaches the server.
                        httpPost = new HttpPost(MBServerURL);

                        httpPost.setEntity(new StringEntity(formBody, "utf-8"));
                        httpPost.setHeader("Accept", "application/json");
                        httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=utf-8");

                        // Execute HTTP Post Request
                        HttpResponse response = httpclient.execute(httpPost, localContext);

                        result = EntityUtils.toString(response.getEntity());

                        Log.d("getPosition", "json response = " + result);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // No response (the request failed) or a status of 0 (the data was rejected): the points stay unsent
                    if (result.isEmpty() || result.contains("status\":0")) {
                        Log.d("getPosition", "Der var en fejl i data der skulle sendes til MB Serveren, gemmer IKKE state!");
                        // Undoes the marks in memory only; the file keeps the state of its last
                        // save.
                        for (int i : sentIndexes) {
                            geoLocationData.isSent.set(i, false);
                        }
                    } else {
                        // On success the counter is reset in memory and in preferences, and the
                        // sent marks are written to the file.
                        geoDataAmountToBeSent.edit().putInt("geoDataAmount", 0).commit();
                        geoDataAmountCounter = 0;
                        saveGEOLocations();
                    }
                }

                // Runs on the background thread after the request has finished or failed.
                sendingInProgress = false; // Sending is finished, whether it succeeded or not
                return true;
            }

            @Override
            protected void onPostExecute(Object result) {

            }
        }.execute();
    }

    /**
     * Loads the file, removes every point 24 hours old or older from all eight lists and saves the
     * result; the unsent counter is not changed.
     */
    public void deleteOldGeoData() {
        long TIME_FROM_IN_HOURS = 24;

        Date currentTimeDate = new Date();
        long epochTime = currentTimeDate.getTime();
        long currentTimeInHours = TimeUnit.MILLISECONDS.toHours(epochTime);

        loadGEOLocations();

        for (int i = 0; i < geoLocationData.latitude.size(); i++) {
            // Ages are compared in whole hours after flooring both times, so a point taken at hour
            // 100.9 is removed at hour 124.0, about 23.1 hours later, because 124 - 100 = 24.
            if ((currentTimeInHours - TimeUnit.MILLISECONDS.toHours(geoLocationData.epochTime.get(i))) >= TIME_FROM_IN_HOURS) {
                // Remove the old point from every list
                geoLocationData.latitude.remove(i);
                geoLocationData.longitude.remove(i);
                geoLocationData.precision.remove(i);
                geoLocationData.time.remove(i);
                geoLocationData.day.remove(i);
                geoLocationData.epochTime.remove(i);
                geoLocationData.isReadFromGetLog.remove(i);
                geoLocationData.isSent.remove(i);

                // Removal shifts the next point into index i, so stepping back makes the loop test
                // that index again.
                i--;
            }
        }
        saveGEOLocations();
    }

    /**
     * Started by the constructor's Timer every 15 minutes; it starts an upload regardless of the
     * counter.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            // The upload is posted to the UI thread, where loadGEOLocations runs before the
            // background task starts.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    sendGEODataToMBServer();
                }
            });


        }
    }

    /**
     * This client uses this object's onConnected, which creates the time request and starts its
     * updates.
     */
    protected synchronized void timeBuildGoogleApiClient() {
        time_mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        time_mGoogleApiClient.connect();
    }

    protected synchronized void distBuildGoogleApiClient() {

        // The distance client has its own callback that builds the distance request and starts its
        // updates as soon as it connects, independent of the time client.
        dist_mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle dataBundle) {
                        // We are connected to google play services
                        // and we have our googleApiClient
                        dist_createLocationRequest();
                        distStartLocationUpdates();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {

                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                    }
                })
                .addApi(LocationServices.API)
                .build();
        dist_mGoogleApiClient.connect();
    }

    protected synchronized void freshBuildGoogleApiClient() {

        // The fresh client builds its request on connect but does not start updates; getPosition
        // starts them when turnGPSOn is set.
        fresh_mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle dataBundle) {
                        // We are connected to google play services
                        // and we have our googleApiClient
                        fresh_createLocationRequest();
                        // Clears isRequesting and leaves the fresh client idle until getPosition
                        // asks for an update.
                        freshStopLocationUpdates();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {

                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                    }
                })
                .addApi(LocationServices.API)
                .build();
        fresh_mGoogleApiClient.connect();
    }

    /**
     * Reads TIME_INTERVAL and TIME_FASTEST_INTERVAL as they are at the moment of the call, so
     * values changed by StartStopGPSForwarding take effect on the next rebuild.
     */
    protected void time_createLocationRequest() {
        time_mLocationRequest = new LocationRequest();
        time_mLocationRequest.setInterval(TIME_INTERVAL);
        time_mLocationRequest.setFastestInterval(TIME_FASTEST_INTERVAL);
        time_mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Also applies DIST_MOVE_METERS as the smallest displacement, so an update needs both the
     * interval to pass and that many meters of movement.
     */
    protected void dist_createLocationRequest() {
        dist_mLocationRequest = new LocationRequest();
        dist_mLocationRequest.setInterval(DIST_INTERVAL);
        dist_mLocationRequest.setFastestInterval(DIST_FASTEST_INTERVAL);
        dist_mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        dist_mLocationRequest.setSmallestDisplacement(DIST_MOVE_METERS);

    }

    /**
     * Built from the fresh interval statics with high-accuracy priority.
     */
    protected void fresh_createLocationRequest() {
        fresh_mLocationRequest = new LocationRequest();
        fresh_mLocationRequest.setInterval(FRESH_INTERVAL);
        fresh_mLocationRequest.setFastestInterval(FRESH_FASTEST_INTERVAL);
        fresh_mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @SuppressLint("NewApi")
    @Override
    public void onConnected(Bundle bundle) {
        Log.d("onConnected", "Inde i onConnected");
        time_mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                time_mGoogleApiClient);
        // The dist client connects on its own and may not have connected yet
        if (dist_mGoogleApiClient.isConnected()) {
            dist_mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                    dist_mGoogleApiClient);
        }
        // Builds and starts the time request as soon as the time client is connected.
        if (mRequestingLocationUpdates) {
            time_createLocationRequest();

            timeStartLocationUpdates();
        }

        if (time_mLastLocation != null && dist_mLastLocation != null && !Geocoder.isPresent()) {
        }
    }

    /**
     * Requires time_mGoogleApiClient to be connected and time_mLocationRequest to exist; both are
     * set up by onConnected.
     */
    protected void timeStartLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                time_mGoogleApiClient,
                time_mLocationRequest,
                this
        );
    }

    /**
     * Requires the distance client to be connected and dist_mLocationRequest to exist.
     */
    protected void distStartLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                dist_mGoogleApiClient,
                dist_mLocationRequest,
                this
        );
    }

    /**
     * Requires the fresh client to be connected and fresh_mLocationRequest to exist; getPosition
     * calls it only while isRequesting is false.
     */
    protected void freshStartLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                fresh_mGoogleApiClient,
                fresh_mLocationRequest,
                this
        );
    }

    protected void timeStopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(
                time_mGoogleApiClient, this);
    }

    protected void distStopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(
                dist_mGoogleApiClient, this);
    }

    /**
     * Resets isRequesting before removing the listener so getPosition can start a new fresh
     * request afterwards.
     */
    protected void freshStopLocationUpdates() {
        isRequesting = false;
        LocationServices.FusedLocationApi.removeLocationUpdates(
                fresh_mGoogleApiClient, this);
    }

    /**
     * Suspension of the time client is ignored; no requests are rebuilt here.
     */
    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // The failure is handled silently
    }
}
