/*
 * Keeps the device's current position up to date through the Google Play services fused location
 * provider and publishes each fix to shared static holders. Constructing it builds the client and
 * a 20-second request, and start then connects. startUpdatesButtonHandler marks updates as wanted;
 * they begin once the client is connected and a location permission is granted. pause and resume
 * remove and re-add updates without changing that wish, and stop disconnects. An empty fix raises
 * the GPS settings prompt, guarded by a preference flag shared with AlertDialogActivity.
 */
package veltavia;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.DateFormat;
import java.util.Date;

import garsavio.dk.microbizzv2.AlertDialogActivity;

public class LocationUpdate
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    protected static final String TAG = "location-updates-sample";
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 20000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 20000;
    protected static final String REQUESTING_LOCATION_UPDATES_KEY = "requesting-location-updates-key";
    protected static final String LOCATION_KEY = "location-key";
    protected static final String LAST_UPDATED_TIME_STRING_KEY = "last-updated-time-string-key";
    /**
     * Static, so the client built by the latest instance replaces any earlier one for all code
     * reading this field.
     */
    public static GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    protected Location mCurrentLocation;
    /**
     * Records whether updates are wanted, apart from whether they are active; onConnected and
     * resume read it to re-request them.
     */
    protected Boolean mRequestingLocationUpdates;
    protected String mLastUpdateTime;
    protected String mLatitudeLabel;
    protected String mLongitudeLabel;
    protected String mLastUpdateTimeLabel;
    private Context context;

    public LocationUpdate(Context context) {
        this.context = context;
        mRequestingLocationUpdates = false;
        mLastUpdateTime = "";
        buildGoogleApiClient();
    }

    /**
     * Registers this object for connection callbacks, which only start arriving after start calls
     * connect.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        createLocationRequest();
    }

    public boolean isGoogleApiClientConnected() {
        Log.d("LocationUpdate", ""+ mGoogleApiClient.isConnected());
        return mGoogleApiClient.isConnected();
    }

    public boolean isGoogleApiClientConnecting() {
        return mGoogleApiClient.isConnecting();
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Both intervals are 20000 ms, so fixes are requested and accepted at most once every 20
        // seconds.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public void startUpdatesButtonHandler() {
        // Setting the flag first means that if the client is not yet connected, onConnected starts
        // the updates later.
        if (!mRequestingLocationUpdates) {
            mRequestingLocationUpdates = true;
            Log.d("startUpdateButtonHandle", "startLocationUpdates");
            startLocationUpdates();
        }
    }

    public void stopUpdatesButtonHandler() {
        if (mRequestingLocationUpdates) {
            mRequestingLocationUpdates = false;
            stopLocationUpdates();
        }
    }

    protected void startLocationUpdates() {

        // Returns unless fine or coarse location permission is granted. The flag stays set, so a
        // later resume or reconnection tries again.
        if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        if ((isGoogleApiClientConnected()) && (mGoogleApiClient.isConnected())) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    protected void stopLocationUpdates()
    {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    public void start()
    {
        mGoogleApiClient.connect();
    }

    public void resume() {
        // Re-requests only when updates were wanted before pause; pause leaves the flag unchanged.
        if ((mGoogleApiClient.isConnected()) && (mRequestingLocationUpdates)) {
            startLocationUpdates();
        }
    }

    public void pause() {
        if (mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    public void stop() {
        mGoogleApiClient.disconnect();
    }

    public void onConnected(Bundle connectionHint)
    {
        Log.i(TAG, "Connected to GoogleApiClient");
        // The last known location fills mCurrentLocation only while it is still null. The result
        // may itself be null, in which case the next connection tries again.
        if (mCurrentLocation == null) {
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            canGetLocation();
            mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        }
        if (mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        Log.d("Position", "NEW POSITION!");
        // Each fix replaces the shared holders in MyPosition and MyPositionService with new
        // MyPositionData objects rather than updating them in place.
        MyPosition.MyCurrentPosition = new MyPositionData();
        MyPosition.MyCurrentPosition.setLocation(mCurrentLocation);

        MyPositionService.accurateLocation = new MyPositionData();
        MyPositionService.accurateLocation.setLocation(mCurrentLocation);
        // A null fix still replaces both holders before the settings prompt is raised.
        if (mCurrentLocation == null) {
            showSettingsAlert();
        }
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
    }


    public void onConnectionSuspended(int cause)
    {
        Log.i(TAG, "Connection suspended");

        // Reconnects at once; because the wish flag is kept, onConnected requests updates again
        // after reconnecting.
        mGoogleApiClient.connect();
    }

    public void onConnectionFailed(ConnectionResult result)
    {
        Log.e(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    public boolean canGetLocation() {
        LocationManager locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);

        // Reports only whether the GPS provider is enabled, not whether a fix is available.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public Location getLocation() {
        return mCurrentLocation;
    }

    public void showSettingsAlert() {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);
            boolean gpsNotificationIsOpen = sharedPref.getBoolean("gpsnotificationisopen", false);

            // The flag stops prompts from stacking: it is set before AlertDialogActivity is
            // launched, and that activity clears it when it closes. FLAG_ACTIVITY_NEW_TASK is
            // needed because this context need not be an activity.
            if (!gpsNotificationIsOpen) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("gpsnotificationisopen", true);
                editor.apply();
                Intent intent = new Intent(this.context, AlertDialogActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(intent);
                Log.d("GPS notification","Popup is now open!");
            } else {
                Log.d("GPS notification","is already open, don't open it!");
            }
        }
    }
}
