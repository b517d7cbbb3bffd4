/*
 * Posts form data from the web page to a URL and hands the server's JSON reply back to a page
 * callback. SendSomeData flattens the JSON body into form parameters and waits for the Ion request
 * to finish. It then calls makeCallback with status 0 and the reply, or with status 1 and a quoted
 * error. callback and id are shared fields, set at the start of each call and read by
 * makeCallback.
 */
package basicfunctions;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import garsavio.dk.microbizzv2.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

public class SendData {

    Activity activity;
    Context context;
    String callback;
    int id;

    public SendData(Activity _activity, Context _context) {
        activity = _activity;
        context = _context;
    }

    @JavascriptInterface
    public boolean SendSomeData(String url, String body, String callback, int id) {

        Log.d("SendSomeData", "DO IT");

        // Stored before parsing, so even a parse failure is reported to this call's callback.
        this.callback = callback;
        this.id = id;

        JSONObject json = null;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            e.printStackTrace();
            makeCallback(1, JSONObject.quote("" + e));
            return false;
        }

        Map<String, List<String>> bodyParams = new HashMap<String, List<String>>();


        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value = null;
            try {
                value = json.get(key); // Get the value of the Key pair.
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Each top-level value is sent as one text parameter, so {"a":1,"b":{"c":2}} sends
            // a="1" and b="{\"c\":2}".
            bodyParams.put(key, Arrays.asList(value.toString()));
        }

        Log.d("JsonToSend", body);

        JsonObject result = null;
        String failure = "";
        try {
            // get() blocks the calling bridge thread until the request completes or fails.
            result = Ion.with(context)
                    .load(url)
                    .setBodyParameters(bodyParams)
                    .asJsonObject().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            failure = "" + e;
        } catch (ExecutionException e) {
            e.printStackTrace();
            // The cause holds the underlying network or parsing error rather than the wrapping
            // exception.
            failure = "" + e.getCause();
        }

        // No answer from the server: the page gets status 1 and the error
        if (result == null) {
            // quote turns the message into a JavaScript string literal, so the error reaches the
            // callback as a valid argument.
            makeCallback(1, JSONObject.quote(failure));
            return false;
        }

        makeCallback(0, result.toString());

        return true;
    }

    public void makeCallback(final int status, final String json) {

        Log.d("SendSomeData", "sending callback with json");
        Log.d("Callback", json);
        // This call's callback and id: the next call may set the fields before the UI thread runs this
        final String callback = this.callback;
        final int id = this.id;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // With callback "done", id 7, status 0 and the reply {"ok":true}, this loads
                // javascript:done(7,0,{"ok":true}).
                WebViewActivity.webView.load("javascript:" + callback + "(" + id + "," + status + "," + json + ")", null);
                Log.d("WebView callback", "javascript:" + callback + "(" + id + "," + status + "," + json + ")");
            }
        });
    }
}
