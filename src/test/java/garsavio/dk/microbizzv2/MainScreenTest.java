/*
 * Base for tests that need the running main screen. Before each test it records the current value
 * of every static, non-final field of the classes in KEPT, declares NFC on the device, starts the
 * app through start() and runs the main looper. After each test it writes the recorded values
 * back, so statics that a test or the screen changes do not reach the next test.
 */
package garsavio.dk.microbizzv2;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import basicfunctions.Control;
import pushnotifications.RegisterURLCB;
import vallania.Camera.TakePhoto;
import vallania.DetectNFC.DetectNFC;
import vallania.DetectNFC.WriteNFC;
import vallania.ScanBarcode.ScanBarcode;

/** The main screen started as the app starts it on a phone with NFC; the statics its joins set are put back after each test. */
public abstract class MainScreenTest extends AppTest {
    private static final Class<?>[] KEPT = {WebViewActivity.class, Control.class, TakePhoto.class, ScanBarcode.class,
            DetectNFC.class, WriteNFC.class, RegisterURLCB.class};
    private final Map<Field, Object> saved = new HashMap<>();
    protected WebViewActivity activity;

    @Before
    public void startApp() throws Exception {
        for (Class<?> type : KEPT) {
            // Only static, non-final fields are recorded, since set(null, ...) can write back only
            // a static field that is not final.
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    saved.put(field, field.get(null));
                }
            }
        }
        // NFC is declared before start() so that the feature is already present when the main
        // screen is created.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        activity = start();
        idle();
    }

    @After
    public void restoreStatics() throws Exception {
        for (Map.Entry<Field, Object> entry : saved.entrySet()) {
            entry.getKey().set(null, entry.getValue());
        }
    }
}
