/*
 * Lets page JavaScript turn the screen's automatic lock off or back on by setting or clearing the
 * keep-screen-on flag on the given activity's window.
 */
package vallania.ScreenLocking;

import android.app.Activity;
import android.util.Log;
import android.view.WindowManager;

import org.xwalk.core.JavascriptInterface;

public class SetScreenAutoLock {
    Activity activity;
    public SetScreenAutoLock(Activity _activity) {
        this.activity = _activity;
    }
    @JavascriptInterface
    public void setScreenAutoLock(boolean onOff) {
        try {
            // The argument is the inverse of the flag: false adds FLAG_KEEP_SCREEN_ON, and true
            // clears it so the system may dim and lock again. The try only covers posting the
            // runnable, not failures inside run, which happen later on the UI thread.
            if (onOff == false) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });

            }
            else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
            }
        } catch (Exception e) {
            Log.d("setScreenAutoLockException", "" + e.getMessage());
        }
    }
}
