package basicfunctions;

import android.app.Activity;
import android.util.Log;
import android.view.WindowManager;

import garsavio.dk.microbizzv2.WebViewActivity;

import veltavia.MyPosition;

import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

import mimefen.GetPosition;

public class Control {

    /*
     * Controlfunctions:
     * focus: expands or returns the window to standard (adjusting view because of soft keyboard)
     * high-speed-gps: turns on or off high speed gps
     * restart-gps-service: stops and restarts the gps service (for example after the user has changed url and credentials)
     * android-back-button: Adds a back button callback so we know when the user has clicked it
     * app-is-ready: App is ready to update views
     */

    Activity activity;
    public static String barcodeCallback = "";
    public static int barcodeId;
    public static String backButtonCallback = "";
    public static int backButtonId;
    public static String backButtonInfo = "android-back-button";

    public Control(Activity _activity) {
        activity = _activity;
    }

    @JavascriptInterface
    public void control(String name, boolean value) {
        Log.d("control", "name = " + name + ", value = " + value);

        if(name.equals("focus"))
            adjustWindow(value);
        if(name.equals("high-speed-gps"))
            GetPosition.turnGPSOn = value;
        if(name.equals("restart-gps-service"))
            MyPosition.restartService(activity);
        if(name.equals("app-is-ready")) {
            WebViewActivity.appIsReady = value;
            WebViewActivity.AppIsReady();
        }
        if(name.equals("notification_cb")) {

        }
    }

    @JavascriptInterface
    public void backButton(String callback, int id) {
        Log.d("control", "backButton called!");
        Log.d("control", "callback = " + callback);
        Log.d("control", "id = " + id);
        backButtonCallback = callback;
        backButtonId = id;
    }

    @JavascriptInterface
    public void barcode(String callback, int id) {
        Log.d("control", "barcode scanned called!");
        Log.d("control", "callback = " + callback);
        Log.d("control", "id = " + id);
        barcodeCallback = callback;
        barcodeId = id;
    }

    @JavascriptInterface
    public String getClickedNotification() {
        return "{\"title\":" + JSONObject.quote(WebViewActivity.notif_title) + ", \"body\": " + JSONObject.quote(WebViewActivity.notif_body) + ", \"data\": " + WebViewActivity.notif_data + "}";
    }

    public void adjustWindow(boolean reduce) {
        try {
            if (reduce) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        activity.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                });
            }
        } catch (Exception e) {
            Log.d("adjustWindowException", "" + e.getMessage());
        }
    }
}
