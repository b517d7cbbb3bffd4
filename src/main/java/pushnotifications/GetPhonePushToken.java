/*
 * Gives page JavaScript the stored push registration token. The web view calls getPhonePushToken,
 * which reads the value MBInstanceIDListenerService saved under regID.
 */
package pushnotifications;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.xwalk.core.JavascriptInterface;

public class GetPhonePushToken {
	Activity activity;
	Context context;

	public GetPhonePushToken(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}
	
	@JavascriptInterface
	public String getPhonePushToken() throws JSONException {
    //Fetch the regID from the phones sharedPreferences
    SharedPreferences regIDPref = activity.getSharedPreferences("regID", Context.MODE_PRIVATE);
    // Returns an empty string until a token has been saved, so callers should treat empty as not
    // yet registered.
    String regID = regIDPref.getString("regID", "");  
    Log.d("getPhonePushToken", "RegID = " + regID);
	return regID;
	}
}
