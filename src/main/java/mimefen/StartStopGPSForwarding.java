package mimefen;

import android.util.Log;

import org.xwalk.core.JavascriptInterface;

public class StartStopGPSForwarding {

    public static boolean isStartGPSForwardingCalled = false;
    public static boolean isStartGPSForwardingActive = false; // Is set to true when the start command is sent from javascript and reset to false when a stop command is sent

    @JavascriptInterface
    public void startGPSForwarding(int afstand, int tid) {

        Log.d("StartGPSForwarding", "Er kaldt!");
        Log.d("StartGPSForwarding", "distance = " + afstand);
        Log.d("StartGPSForwarding", "time = " + tid);


        GetPosition.DIST_MOVE_METERS = afstand;
        GetPosition.DIST_INTERVAL = 300 * 1000; // Update location every 5 minutes, fastest posible to update every 4 minutes
        GetPosition.DIST_FASTEST_INTERVAL = (GetPosition.DIST_INTERVAL / 60 * 60) - 60000;
        GetPosition.dist_mLocationRequest.setInterval(GetPosition.DIST_INTERVAL);
        GetPosition.dist_mLocationRequest.setFastestInterval(GetPosition.DIST_FASTEST_INTERVAL);
        GetPosition.dist_mLocationRequest.setSmallestDisplacement(GetPosition.DIST_MOVE_METERS);

        GetPosition.TIME_INTERVAL = tid * 1000; // tid is given in seconds
        GetPosition.TIME_FASTEST_INTERVAL = GetPosition.TIME_INTERVAL;
        GetPosition.time_mLocationRequest.setInterval(GetPosition.TIME_INTERVAL);
        GetPosition.time_mLocationRequest.setFastestInterval(GetPosition.TIME_FASTEST_INTERVAL);
        // Picked up by GetPosition.onLocationChanged
        isStartGPSForwardingCalled = true;
        isStartGPSForwardingActive = true; // turned to false when stop is sent
    }

    @JavascriptInterface
    public void stopGPSForwarding() {
        // To deactivate it we simply modify the values and reset the booleans

        GetPosition.DIST_MOVE_METERS = 9999;
        GetPosition.DIST_INTERVAL = 9999 * 1000;
        GetPosition.DIST_FASTEST_INTERVAL = 9999 * 1000;
        GetPosition.TIME_INTERVAL = 9999 * 1000;
        GetPosition.TIME_FASTEST_INTERVAL = 9999 * 1000;

        isStartGPSForwardingCalled = false; // Also reset by GetPosition.onLocationChanged once it has applied new parameters
        isStartGPSForwardingActive = false; // Tells GetPosition.onLocationChanged whether to store locations
    }
}
