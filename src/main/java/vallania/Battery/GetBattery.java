/*
 * Lets page script ask for the battery level; the answer comes back as a loaded JavaScript call of
 * the named callback with the request id, a zero and the level.
 */
package vallania.Battery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import garsavio.dk.microbizzv2.WebViewActivity;

import org.xwalk.core.JavascriptInterface;

public class GetBattery {

    Activity activity;
    Context context;

    public GetBattery(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @JavascriptInterface
    public void getBattery(final String callback, final int id) {

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver registers nothing and just returns the last sticky battery broadcast.
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);

        // Raw level, not divided by EXTRA_SCALE; 0 if the extra is absent.
        final int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

        activity.runOnUiThread(new Runnable() {
            public void run() {
                WebViewActivity.webView.load("javascript:"+ callback+"("+id+",0,"+ level+")", null);
            }
        });
    }

}
