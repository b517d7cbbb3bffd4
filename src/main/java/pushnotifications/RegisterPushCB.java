/*
 * Links push messages to the web page's JavaScript. The page calls registerPushCB to store a
 * callback name, an id and user info in preferences. sendDataToJS reads them back and calls that
 * callback with the push title, body and data. When GcmListenerService cannot reach the page, it
 * leaves the push and an isPushSent flag in preferences, and registerPushCB replays that push once
 * the page registers.
 */
package pushnotifications;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import garsavio.dk.microbizzv2.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

public class RegisterPushCB {
	Activity activity;
	Context context;
	public static SharedPreferences userinfoPref, idPrefTwo, callbackPrefTwo;
	
	public RegisterPushCB(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}
	
	@JavascriptInterface
	public void registerPushCB(String userinfo, String callback, String id) throws JSONException {
    	userinfoPref = activity.getSharedPreferences("userinfoPref", Context.MODE_PRIVATE);
    	idPrefTwo = activity.getSharedPreferences("idPrefTwo", Context.MODE_PRIVATE);
    	callbackPrefTwo = activity.getSharedPreferences("callbackPrefTwo", Context.MODE_PRIVATE);
    	// Insert data into the sharedPref's
    	userinfoPref.edit().putString("userinfoPref", userinfo).commit();
    	idPrefTwo.edit().putString("idPrefTwo", id).commit();
    	callbackPrefTwo.edit().putString("callbackPrefTwo", callback).commit();
    	
    	// sendDataToJS clears the flag through these static fields, so they must be set here even
    	// if no push has arrived in this process.
    	GcmListenerService.isPushSentPref = activity.getSharedPreferences("isPushSent", Context.MODE_PRIVATE);
		GcmListenerService.titlePref = activity.getSharedPreferences("titlePref", Context.MODE_PRIVATE);
		GcmListenerService.bodyPref = activity.getSharedPreferences("bodyPref", Context.MODE_PRIVATE);
		GcmListenerService.dataPref = activity.getSharedPreferences("dataPref", Context.MODE_PRIVATE);
    	// The pending push is replayed only after the new callback is stored, so it goes to the
    	// page's current handler. sendDataToJS then clears the flag so the push is replayed once.
    	if(GcmListenerService.isPushSentPref.getBoolean("isPushSent", false)) {
    		try {
				sendDataToJS(activity, GcmListenerService.titlePref.getString("titlePref", ""), GcmListenerService.bodyPref.getString("bodyPref", ""), GcmListenerService.dataPref.getString("dataPref", ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
	}
	
	public static void sendDataToJS(Activity activity, String title, String body, String data) throws JSONException {
    	final JSONObject jsonObject = new JSONObject();
    	userinfoPref = activity.getSharedPreferences("userinfoPref", Context.MODE_PRIVATE);
    	idPrefTwo = activity.getSharedPreferences("idPrefTwo", Context.MODE_PRIVATE);
    	callbackPrefTwo = activity.getSharedPreferences("callbackPrefTwo", Context.MODE_PRIVATE);
        final String userinfo = userinfoPref.getString("userinfoPref", "");
        final String id = idPrefTwo.getString("idPrefTwo", "");
        final String cb = callbackPrefTwo.getString("callbackPrefTwo", "");
        
        jsonObject.put("title", title);
		jsonObject.put("body", body);
		jsonObject.put("data", data);
		
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The call is built as raw JavaScript. For cb onPush, id 7 and userinfo {"u":1},
				// the page runs onPush(7,0,{"u":1},{"title":...}). id and userinfo are inserted as
				// written, so they must already be valid JS expressions.
				WebViewActivity.webView.load("javascript:"+cb+"("+id+",0,"+userinfo+","+jsonObject.toString()+")", null);
			}
		});	
		GcmListenerService.isPushSentPref.edit().putBoolean("isPushSent", false).commit();
	}// sendDataToJS
	
}
