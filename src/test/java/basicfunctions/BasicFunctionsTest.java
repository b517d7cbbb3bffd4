/*
 * Robolectric tests that drive the Control, GetPayload, Platform, SendData and SetLoginInfo
 * bridges the way the page would, using objects fetched by name from a started WebViewActivity.
 * They check the effects on the window's soft input mode, on static GPS flags, on started and
 * stopped services, on shared preferences and files, and on the last url loaded into the web view.
 * Helpers such as start, bridge, idle, js, serve and requests come from the shared AppTest base.
 */
package basicfunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import garsavio.dk.microbizzv2.AppTest;
import garsavio.dk.microbizzv2.WebViewActivity;
import mimefen.GetPosition;
import veltavia.MyPositionService;

public class BasicFunctionsTest extends AppTest {

    @Test
    public void controlSetsTheWindowTheGpsAndRestartsThePositionService() {
        WebViewActivity main = start();
        Control control = bridge("Control");
        // focus true and false switch the window between resize and pan. idle runs before each
        // read so that the change has been applied.
        control.control("focus", true);
        idle();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, main.getWindow().getAttributes().softInputMode);
        control.control("focus", false);
        idle();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, main.getWindow().getAttributes().softInputMode);

        control.control("high-speed-gps", true);
        assertTrue(GetPosition.turnGPSOn);
        control.control("high-speed-gps", false);
        assertFalse(GetPosition.turnGPSOn);

        // A restart shows up as one stopped and one started MyPositionService intent.
        control.control("restart-gps-service", true);
        assertEquals(MyPositionService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(MyPositionService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void getPayloadUnpacksTheWebAppBesideNativeBridgeAndLoadsIt() throws Exception {
        start();
        ((GetPayload) bridge("GetPayload")).getPayload("http://127.0.0.1:1/app.zip");
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        File zip = new File(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath());
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html>app</html>".getBytes());
            // The ../outside.txt entry points out of the target folder. The asserts expect it not
            // to appear beside internalAssets, expect nativebridge.js to exist though the zip
            // lacks it, and expect the zip to be gone.
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write("no".getBytes());
        }
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();

        File internalAssets = app().getDir("internalAssets", Context.MODE_PRIVATE);
        assertTrue(new File(internalAssets, "nativebridge.js").exists());
        assertFalse(new File(internalAssets.getParentFile(), "outside.txt").exists());
        assertFalse(zip.exists());
        assertEquals("file:///" + internalAssets + "/index.html", js());
    }

    @Test
    public void platformDescribesThePhoneAndKeepsTheRemoteAgent() throws Exception {
        start();
        Platform platform = bridge("Platform");
        JSONObject info = new JSONObject(platform.platform());
        assertEquals("android", info.getString("platform"));
        // The phone description must end with a comma, a space and the Android release.
        assertTrue(info.getString("phone").endsWith(", " + android.os.Build.VERSION.RELEASE));
        platform.saveRemoteAgent("agent/2");
        assertEquals("agent/2", PreferenceManager.getDefaultSharedPreferences(app()).getString("remoteAgent", null));
        assertEquals("agent/2", Platform.getRemoteAgent());
    }

    /** A bridge call that blocks runs on its own thread, as the page's calls do, while the main looper runs. */
    private static void onItsOwnThread(Runnable call) throws Exception {
        // The wait is at most 400 rounds of idle plus a 25 ms sleep, roughly ten seconds. It
        // returns even if the thread is still alive.
        Thread page = new Thread(call);
        page.start();
        for (int i = 0; i < 400 && page.isAlive(); i++) {
            idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void sendDataPostsTheBodyAsFormFieldsAndHandsOnTheAnswerOrTheFailure() throws Exception {
        String url = serve("{\"status\":1}");
        start();
        final SendData sendData = bridge("SendData");
        // The fields may arrive in either order, since a JSON object keeps no fixed key order; the
        // answer is the server body passed as the callback's third argument.
        onItsOwnThread(() -> sendData.SendSomeData(url + "save", "{\"name\":\"Ole\",\"hours\":7}", "done", 3));
        assertTrue(requests.get(0), requests.get(0).matches("/save\\?null (name=Ole&hours=7|hours=7&name=Ole)"));
        assertEquals("javascript:done(3,0,{\"status\":1})", js());
        // The failure comes back as status 1 followed by a quoted message.
        onItsOwnThread(() -> sendData.SendSomeData("http://127.0.0.1:1/save", "{}", "done", 4)); // nothing listens there
        assertTrue(js(), js().startsWith("javascript:done(4,1,\""));
    }

    @Test
    public void loginInfoIsStoredAndRestartsThePositionService() throws Exception {
        start();
        ((SetLoginInfo) bridge("SetLoginInfo")).setLoginInfo("http://127.0.0.1:1/api", "42", "key", "ole", "pw");
        // Each value sits in its own preferences file whose name matches its key, the same layout
        // that MyPositionService reads back.
        String[][] stored = {{"url", "http://127.0.0.1:1/api"}, {"contractnumber", "42"}, {"apikey", "key"}, {"username", "ole"}, {"password", "pw"}};
        for (String[] pair : stored) {
            assertEquals(pair[1], app().getSharedPreferences(pair[0], Context.MODE_PRIVATE).getString(pair[0], null));
        }
        assertEquals(MyPositionService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }
}
