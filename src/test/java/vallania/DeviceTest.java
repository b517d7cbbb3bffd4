/*
 * Tests the device bridges on the running main screen: battery level from the sticky broadcast,
 * vibration length, the keep-screen-on flag, photos from camera or gallery turned upright by their
 * EXIF, and barcode scanning through a scanner app. Photos land in the persistent folder of
 * external storage, which the FileProvider authority maps to a content URI. Each answer to the
 * page is read through js().
 */
package vallania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.google.zxing.integration.android.IntentIntegrator;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import basicfunctions.Control;
import garsavio.dk.microbizzv2.MainScreenTest;
import vallania.Battery.GetBattery;
import vallania.Camera.TakePhoto;
import vallania.ScanBarcode.ScanBarcode;
import vallania.ScreenLocking.SetScreenAutoLock;
import vallania.Vibrate.VibrateDevice;

public class DeviceTest extends MainScreenTest {
    /**
     * Where photos are expected to be written, in the external storage set up by start().
     */
    private final File persistent = new File(Environment.getExternalStorageDirectory(), "persistent");

    @Test
    public void batteryLevelComesFromTheStickyBroadcast() {
        // Level 42 as a sticky broadcast; the page gets it as a bare number: cb(3,0,42).
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
        ((GetBattery) bridge("GetBattery")).getBattery("cb", 3);
        assertEquals("javascript:cb(3,0,42)", js());
    }

    @Test
    public void vibrationIsGivenInMilliseconds() {
        ((VibrateDevice) bridge("VibrateDevice")).vibrateDevice(1.5);
        assertEquals(1500, shadowOf(app().getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void screenAutoLockOffKeepsTheScreenOn() {
        SetScreenAutoLock lock = bridge("SetScreenAutoLock");
        lock.setScreenAutoLock(false);
        // The main looper runs before the window flags are read.
        idle();
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, keepScreenOn());
        lock.setScreenAutoLock(true);
        idle();
        assertEquals(0, keepScreenOn());
    }

    private int keepScreenOn() {
        // Masks out every other flag: the result is FLAG_KEEP_SCREEN_ON or 0.
        return activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    }

    /** The page asks for a photo; the user picks the dialog's button; the app starts the next activity. */
    private IntentForResult takePhoto(String filename, int button) {
        ((TakePhoto) bridge("TakePhoto")).takePhoto(1000, filename, 0.8, "cb", 4);
        // The positive button leads to the camera and the negative to a gallery chooser.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** A 40x20 JPEG whose EXIF says it was taken turned 90 degrees. */
    private static File turnedJpeg(File file) throws Exception {
        // 40 pixels wide and 20 high.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        // A 90-degree orientation means the saved copy must be turned a quarter, giving 20 by 40.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return file;
    }

    private void assertSavedUpright(File file) throws Exception {
        assertEquals("javascript:cb(4,0,true)", js());
        BufferedImage saved = ImageIO.read(file);
        assertEquals(20, saved.getWidth());
        assertEquals(40, saved.getHeight());
    }

    @Test
    public void cameraPhotoIsSavedAsJpegTurnedAsItsExifSays() throws Exception {
        IntentForResult camera = takePhoto("p.jpg", DialogInterface.BUTTON_POSITIVE);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(1000, camera.requestCode);
        // The output URI is the provider authority, the persistent root and the file name.
        assertEquals(Uri.parse("content://garsavio.dk.microbizzv2.provider/persistent/p.jpg"),
                camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null); // no photo was written
        assertEquals("javascript:cb(4,0,false)", js());
        File photo = turnedJpeg(new File(persistent, "p.jpg"));
        // Same result again, now that a photo exists, answers true.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertSavedUpright(photo);
    }

    @Test
    public void galleryPickIsCopiedIntoPersistentAndANameOutsideIsRefused() throws Exception {
        ((TakePhoto) bridge("TakePhoto")).takePhoto(1000, "../x.jpg", 0.8, "cb", 4);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        IntentForResult gallery = takePhoto("g.jpg", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        // The gallery uses request code 100, not the 1000 passed in.
        assertEquals(100, gallery.requestCode);
        File picked = turnedJpeg(new File(app().getCacheDir(), "picked.jpg"));
        // The picked file's URI comes back as the result data; it is copied into persistent as
        // g.jpg and turned.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertSavedUpright(new File(persistent, "g.jpg"));
    }

    @Test
    public void scanStartsTheScannerAppAndItsResultReachesThePage() {
        ScanBarcode scanner = bridge("ScanBarcode");
        scanner.scanBarcode(new String[0], "cb", 6);
        // No app resolves the scan intent yet, so an install dialog shows and nothing is started.
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(install);
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo scannerApp = new ResolveInfo();
        scannerApp.activityInfo = new ActivityInfo();
        scannerApp.activityInfo.packageName = "com.google.zxing.client.android";
        scannerApp.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        // Registers a scanner app that resolves the SCAN intent, so the next scan starts it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(scan, scannerApp);
        scanner.scanBarcode(new String[0], "cb", 6);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(scan.getAction(), started.intent.getAction());
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "a\"b"));
        // The scan text is JSON-quoted after "true".
        assertEquals("javascript:cb(6,0,\"true\"," + JSONObject.quote("a\"b") + ")", js());
        ((Control) bridge("Control")).barcode("bc", 9);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "c"));
        assertEquals("javascript:bc(9,0,\"c\")", js());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // A cancelled scan answers NativeBridgeCallback with the scan's id 6 and false.
        assertEquals("javascript:NativeBridgeCallback(6,0,false)", js());
    }
}
