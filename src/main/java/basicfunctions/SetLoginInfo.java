/*
 * Stores login details sent by the web page and acts on them. setLoginInfo writes the URL,
 * contract number, API key, username and password, each to its own private preference file under a
 * key of the same name. It then restarts the position service and attaches the contract number and
 * username to crash reporting.
 */
package basicfunctions;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.splunk.mint.Mint;

import java.io.UnsupportedEncodingException;

import veltavia.MyPosition;

import org.xwalk.core.JavascriptInterface;

public class SetLoginInfo {

    private SharedPreferences urlSharedPref;
    private SharedPreferences apikeySharedPref;
    private SharedPreferences contractnumberSharedPref;
    private SharedPreferences usernameSharedPref;
    private SharedPreferences passwordSharedPref;
    Activity activity;
    Context context;

    public SetLoginInfo(Activity _activity, Context _context) {
        activity = _activity;
        context = _context;
    }

    @JavascriptInterface
    public void setLoginInfo(String url, String contractnumber, String apikey, String username, String password)
            throws UnsupportedEncodingException {

        Log.d("setLoginInfo", "url = " + url);
        Log.d("setLoginInfo", "contractnumber = " + contractnumber);
        Log.d("setLoginInfo", "apikey = ***");
        Log.d("setLoginInfo", "username = " + username);
        Log.d("setLoginInfo", "password = ***");

        //Save values
        urlSharedPref = activity.getSharedPreferences("url", Context.MODE_PRIVATE);
        // Each value has its own file named after its key, so any reader must open, for example,
        // file "apikey" and read key "apikey" from it.
        contractnumberSharedPref = activity.getSharedPreferences("contractnumber", Context.MODE_PRIVATE);
        apikeySharedPref = activity.getSharedPreferences("apikey", Context.MODE_PRIVATE);
        usernameSharedPref = activity.getSharedPreferences("username", Context.MODE_PRIVATE);
        passwordSharedPref = activity.getSharedPreferences("password", Context.MODE_PRIVATE);

        urlSharedPref.edit().putString("url", url).commit();
        contractnumberSharedPref.edit().putString("contractnumber", contractnumber).commit();
        apikeySharedPref.edit().putString("apikey", apikey).commit();
        usernameSharedPref.edit().putString("username", username).commit();
        // commit writes synchronously and returns only after the store is updated, so all five
        // values are saved before the service restart that follows.
        passwordSharedPref.edit().putString("password", password).commit();

        //Restart GPS Service
        MyPosition.restartService(context);

        //Add extra info to Mint error handler
        Mint.addExtraData("MBcontractnumber", contractnumber);
        // Mint attaches these extra values to the reports it sends later; the API key and password
        // are not added.
        Mint.addExtraData("MBusername", username);
    }
}
