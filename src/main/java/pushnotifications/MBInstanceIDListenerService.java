/*
 * Handles token refresh by fetching a new registration token on a background AsyncTask. The token
 * is written to the regID preferences, which GetPhonePushToken later reads for the web page.
 */
package pushnotifications;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

public class MBInstanceIDListenerService extends InstanceIDListenerService {
	SharedPreferences hasToken, regID, regTokenPref, prefs;
	@Override
	public void onTokenRefresh() {
		Log.d("onTokenRefresh", "Kører funktion");
		regTokenPref = getSharedPreferences("regToken", MODE_PRIVATE);
		hasToken = getSharedPreferences("hasToken", MODE_PRIVATE);
		regID = getSharedPreferences("regID", MODE_PRIVATE);
		Log.d("onTokenRefresh", "Gemmer nyt pushTokenID!");
		regTokenPref.edit().putString("regToken", "YOUR_GCM_SENDER_ID").commit();
		// getToken makes a network call, so it runs off the main thread. onTokenRefresh returns
		// before the new token is stored.
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					InstanceID instanceID = InstanceID.getInstance(MBInstanceIDListenerService.this);
					String token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
					regID.edit().putString("regID", token).commit();
					hasToken.edit().putBoolean("hasToken", false).commit();
					Log.d("registerDevice", "Token = " + token);
				} catch (Exception e) {
					Log.d("registerDeviceException", ""+e.getMessage());
				}
				return null;
			}
		}.execute();
	}
}
