/*
 * Lets the web page register a JavaScript callback and id, which are kept in preferences.
 * sendDataToJS later calls that callback in the web view with a URL received from outside the
 * page.
 */
package pushnotifications;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import garsavio.dk.microbizzv2.WebViewActivity;

import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

public class RegisterURLCB {

	Activity activity;
	Context context;
	
	private static SharedPreferences idPref, callbackPref;
	
	
	public RegisterURLCB() {
		
	}

	public RegisterURLCB(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}
	
	@JavascriptInterface
	public void registerURLCB(String callback, String id) {
		Log.d("registerURLCB", "callback = " + callback);
		Log.d("registerURLCB", "id = " + id);
    	idPref = activity.getSharedPreferences("id", Context.MODE_PRIVATE);
    	callbackPref = activity.getSharedPreferences("callback", Context.MODE_PRIVATE);
    	// Insert data into the sharedPref's
    	idPref.edit().putString("id", id).commit();
    	callbackPref.edit().putString("callback", callback).commit();
    	
	}
	
	public static void sendDataToJS(Activity activity, final String receivedURL) {
    	// Reads the static preference handles that registerURLCB assigns, so registerURLCB must
    	// run in this process before any URL is passed on.
    	final String id = idPref.getString("id", "");
        final String cb = callbackPref.getString("callback", "");
        Log.d("sendDataToJS", "id = " + id);
		Log.d("sendDataToJS", "callback = " + cb);
		Log.d("sendDataToJS", "receivedURL = " + receivedURL);
		// Loading into the web view must happen on the UI thread. For cb openUrl and id 3, the
		// page runs openUrl(3,0,"<url>"), with the URL quoted and escaped.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The URL comes from outside the app, so it is passed as an escaped JS string literal
				WebViewActivity.webView.load("javascript:"+cb+"("+id+",0,"+JSONObject.quote(receivedURL)+")", null);
			}
		});
	}
}// RegisterURLCB
