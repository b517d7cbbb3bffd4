/*
 * Drives push messages as the system would: receive() broadcasts a GCM RECEIVE intent, checks that
 * the receiver started GcmListenerService, then runs that service's intent. The tests check that a
 * refreshed token reaches the GetPhonePushToken bridge, that a message both posts a notification
 * whose tap opens WebViewActivity with the message data and reaches the registered page callback,
 * and that a message arriving before the page exists is kept until the page registers.
 */
package pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import garsavio.dk.microbizzv2.AppTest;
import garsavio.dk.microbizzv2.WebViewActivity;

public class PushTest extends AppTest {

    /** A push message as the system broadcasts it, through GcmBroadcastReceiver to GcmListenerService. */
    private static void receive(String title) {
        // setPackage keeps the broadcast to this app's receivers.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
                .putExtra("title", title).putExtra("body", "Ny opgave").putExtra("data", "{\"task\":7}");
        app().sendBroadcast(message);
        idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(GcmListenerService.class.getName(), started.getComponent().getClassName());
        // The intent service is created and its intent handled on the test thread, so its work is
        // done on return.
        Robolectric.buildIntentService(GcmListenerService.class, started).create().handleIntent();
    }

    @Test
    public void aRefreshedTokenIsStoredAndGivenToThePage() throws Exception {
        start();
        Robolectric.buildService(MBInstanceIDListenerService.class).create().startCommand(0, 1);
        GetPhonePushToken bridge = bridge("GetPhonePushToken");
        // The token arrives asynchronously; polls at most 100 times, 20 ms apart, with the main
        // looper run each time.
        for (int i = 0; i < 100 && bridge.getPhonePushToken().isEmpty(); i++) {
            idle();
            Thread.sleep(20);
        }
        String token = bridge.getPhonePushToken();
        assertTrue(token, token.endsWith("YOUR_GCM_SENDER_ID"));
    }

    @Test
    public void aMessageIsNotifiedAndReachesThePushCallback() throws Exception {
        start();
        ((RegisterPushCB) bridge("RegisterPushCB")).registerPushCB("{\"user\":1}", "onPush", "4");
        // No push has arrived yet, so registering must not call onPush.
        assertFalse(js(), js().startsWith("javascript:onPush")); // no push is kept yet
        receive("Besked");
        // Arguments are id 4, status 0, the registered JSON, then the message; data stays a
        // string, so its quotes are escaped.
        assertEquals("javascript:onPush(4,0,{\"user\":1},{\"title\":\"Besked\",\"body\":\"Ny opgave\",\"data\":\"{\\\"task\\\":7}\"})", js());
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Besked", shadowOf(notification).getContentTitle());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("{\"task\":7}", tap.getStringExtra("data"));
    }

    @Test
    public void aMessageBeforeThePageIsOpenIsKeptUntilThePageRegisters() throws Exception {
        // With no activity set, the message arrives while no page is open.
        WebViewActivity.activity = null;
        receive("Gemt");
        start();
        ((RegisterPushCB) bridge("RegisterPushCB")).registerPushCB("{}", "onPush", "5");
        assertTrue(js(), js().startsWith("javascript:onPush(5,0,{},{\"title\":\"Gemt\""));
    }
}
