/*
 * Bridges a web page's barcode-scan request to the ZXing scanner and later reports the outcome
 * back into the page's JavaScript. scanBarcode stores the callback name and request id in static
 * fields. Because sendDataToJS and sendAbortToJS are static, they read those fields without an
 * instance. Only one scan can be pending, and a newer call overwrites the stored values of an
 * earlier one.
 */
package vallania.ScanBarcode;

import android.app.Activity;
import android.util.Log;

import com.google.zxing.integration.android.IntentIntegrator;

import garsavio.dk.microbizzv2.WebViewActivity;

import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

public class ScanBarcode {
    private static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    private static String cb;
    Activity activity;
    private static int id;

    public ScanBarcode(Activity _activity) {
        this.activity = _activity;
    }

    @JavascriptInterface
	public void scanBarcode( String[] scanOptions, String paramCallbackFunction, int paramId) {
        cb = paramCallbackFunction;
        id = paramId;

        // Launches the scanner; no result comes back here, and the page only hears back once
        // sendDataToJS or sendAbortToJS is called.
        new IntentIntegrator(activity).initiateScan();
    }

    public static void sendDataToJS(Activity activity, String row) {
        Log.d("sendDataToWeb", "contents = " + row);
        Log.d("sendDataToWeb", "id = " + id);
        // WebView calls must run on the UI thread, hence the hop. With cb "onScan", id 7 and row
        // ab, the page runs onScan(7,0,"true","ab").
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // the scanned text is passed as a quoted JS string literal
                WebViewActivity.webView.load("javascript:" + cb + "(" + id + ",0,\"true\"," + JSONObject.quote(row) + ")", null);
            }
        });
    }
    public static void sendAbortToJS(Activity activity) {
        Log.d("sendAbortToWeb", "Sender false");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Always calls the fixed function NativeBridgeCallback rather than the stored
                // callback name. It passes the bare boolean false where the success path passes
                // the string "true".
                WebViewActivity.webView.load("javascript:NativeBridgeCallback(" + id + ",0,false)", null);
            }
        });
    }
}
