/*
 * Checks the app's start path under Robolectric. The launcher activity named by the manifest asks
 * for permissions with request code 1; once they are granted it opens WebViewActivity, which must
 * load the bundled index.html and register each name in BRIDGES. Other tests check that one denied
 * permission finishes Splash without opening anything, that the device id is eight upper-case
 * letters or digits and survives a second start, and that crash reports carry the build time.
 */
package garsavio.dk.microbizzv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.acra.ACRA;
import org.junit.Test;
import org.xwalk.core.JavascriptInterface;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * The app's start, as Android does it: the launcher activity from the manifest, the permissions
 * granted as a user would, then the main screen. Run alone (see the README), it prints what the
 * main screen loaded and which bridge objects it registered.
 */
public class StartTest extends AppTest {
    /**
     * Each name must be registered under the simple name of its class and expose at least one
     * method annotated for JavaScript.
     */
    static final String[] BRIDGES = {"Control", "GetPayload", "Platform", "SendData", "SetLoginInfo", "QueryHandler",
            "CopyTo", "Delete", "FileLoading", "FileSaving", "List", "PreviewDocument", "GoogleMaps", "GetPosition",
            "StartStopGPSForwarding", "MyPosition", "GetPhonePushToken", "RegisterPushCB", "RegisterURLCB", "GetBattery",
            "TakePhoto", "DetectNFC", "WriteNFC", "ScanBarcode", "SetScreenAutoLock", "PlaySound", "VibrateDevice"};

    @SuppressWarnings("unchecked")
    private static Activity launch() throws Exception {
        // The class comes from the launch intent that the package manager resolves from the
        // manifest, so this test follows the manifest if the launcher activity changes.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity(type, launcher).setup().get();
    }

    @Test
    public void launcherAsksForPermissionsThenOpensMainScreenWithEveryBridge() throws Exception {
        Activity splash = launch();
        System.out.println("Launcher activity: " + splash.getClass().getName());
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        System.out.println("Permissions asked for: " + String.join(", ", asked.requestedPermissions));
        // Robolectric records the system permission dialog as a started activity whose action is
        // ACTION_REQUEST_PERMISSIONS.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());

        shadowOf(app()).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every result reads as
        // granted.
        int[] granted = new int[asked.requestedPermissions.length];
        splash.onRequestPermissionsResult(1, asked.requestedPermissions, granted);
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Permissions granted; Splash opens " + next.getComponent().getClassName());
        WebViewActivity main = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();

        String loaded = shadowOf(WebViewActivity.webView).getLastLoadedUrl();
        System.out.println("Main screen loaded: " + loaded);
        // The page is the asset index.html, and the asset must really exist in the build.
        assertEquals("file:///android_asset/index.html", loaded);
        assertNotNull(main.getAssets().open("index.html"));
        for (String name : BRIDGES) {
            Object bridge = bridge(name);
            assertNotNull(name, bridge);
            assertEquals(name, bridge.getClass().getSimpleName());
            assertTrue(name, Arrays.stream(bridge.getClass().getMethods()).anyMatch(m -> m.isAnnotationPresent(JavascriptInterface.class)));
        }
        System.out.println("Bridge objects registered: " + String.join(", ", BRIDGES));
    }

    @Test
    public void deviceIdIsMadeOnceAndKept() {
        start();
        // Both the preferences file and the key inside it are named randomDeviceId.
        String id = app().getSharedPreferences("randomDeviceId", Context.MODE_PRIVATE).getString("randomDeviceId", null);
        assertTrue(id.matches("[A-Z0-9]{8}"));
        // The second start must find the stored id and keep it rather than make a new one.
        start();
        assertEquals(id, app().getSharedPreferences("randomDeviceId", Context.MODE_PRIVATE).getString("randomDeviceId", null));
    }

    @Test
    public void aDeniedPermissionClosesSplash() throws Exception {
        Activity splash = launch();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        // Only the first result is denied and the rest stay 0 (granted), so a single denial is
        // enough to close Splash.
        results[0] = PackageManager.PERMISSION_DENIED;
        // Takes the permission dialog's intent off the queue, so the assertNull below sees only
        // what the denial started.
        shadowOf(splash).getNextStartedActivity();
        splash.onRequestPermissionsResult(1, asked, results);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void crashReportsCarryTheBuildTime() {
        // ACRA's custom data under the key "Build" holds the text "Build: " followed by
        // BuildConfig.buildTime.
        assertEquals("Build: " + BuildConfig.buildTime, ACRA.getErrorReporter().getCustomData("Build"));
    }
}
