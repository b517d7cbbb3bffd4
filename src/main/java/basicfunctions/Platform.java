/*
 * Reports device details to the web page and stores a "remote agent" string that the page
 * supplies. platform() returns fixed platform and version values together with the manufacturer,
 * model and Android release. saveRemoteAgent writes the agent to the default shared preferences,
 * and getRemoteAgent reads it back, giving "N/A" when nothing is stored or no activity exists.
 */
package basicfunctions;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import garsavio.dk.microbizzv2.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

public class Platform {

    static SharedPreferences sharedPref;

    @JavascriptInterface
    public String platform() throws JSONException {
        JSONObject info = new JSONObject();

        String phone = android.os.Build.MANUFACTURER
                + " " + android.os.Build.MODEL + ", "
                + Build.VERSION.RELEASE;

        info.put("platform", "android");
        info.put("version", "1.65");
        info.put("phone", phone);
        return info.toString();
    }

    public static String getRemoteAgent() {
        Log.d("remoteAgent", "Ran get remote agent!");

        if (WebViewActivity.activity != null) {
            sharedPref = PreferenceManager.getDefaultSharedPreferences(WebViewActivity.activity);

            return sharedPref.getString("remoteAgent", "N/A");
        }

        return "N/A";
    }

    public static void updateRemoteAgent() {

        Log.d("remoteAgent", "Ran update remote agent!");

        if (WebViewActivity.webView != null) {
            // Asks the page to run its own getRemoteAgent function; nothing is stored here, and a
            // value reaches preferences only when the page calls saveRemoteAgent.
            WebViewActivity.webView.load("javascript:getRemoteAgent()", null);
        }
    }

    @JavascriptInterface
    public void saveRemoteAgent(String agent) {
        Log.d("remoteAgent", "Saving remote agent!");

        if (WebViewActivity.activity != null) {
            sharedPref = PreferenceManager.getDefaultSharedPreferences(WebViewActivity.activity);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPref.edit();
            sharedPreferencesEditor.putString("remoteAgent", agent);
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so an immediate getRemoteAgent sees the new value.
            sharedPreferencesEditor.apply();
        }
    }
}
