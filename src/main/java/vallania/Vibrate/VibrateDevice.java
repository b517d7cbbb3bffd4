/*
 * Vibrates the device for a duration that page JavaScript gives in seconds, converted to
 * milliseconds for the system Vibrator.
 */
package vallania.Vibrate;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import org.xwalk.core.JavascriptInterface;

public class VibrateDevice {
    Context context;
    public VibrateDevice(Context _context) {
        context = _context;
    }
    @JavascriptInterface
    public void vibrateDevice(double seconds) {
            // Get instance of Vibrator from current Context
        try {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // The cast truncates, so 1.5 seconds gives 1500 ms and 0.0004 seconds gives 0 ms.
            v.vibrate((long)(seconds * 1000));
        } catch (Exception e) {
            Log.d("vibrateDeviceException", "" + e.getMessage());
        }
    }
}
