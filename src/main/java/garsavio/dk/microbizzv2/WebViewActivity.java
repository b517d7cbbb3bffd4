/*
 * The main screen: one web view showing the web app, with every bridge object registered on it
 * under its own class name. It hands the results of the camera, the gallery and the barcode
 * scanner, NFC tags, tapped push notifications and links that opened the app on to the classes
 * that answer the page.
 */
package garsavio.dk.microbizzv2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

import java.io.File;

import basicfunctions.Control;
import basicfunctions.GetPayload;
import basicfunctions.Platform;
import basicfunctions.SendData;
import basicfunctions.SetLoginInfo;
import database.QueryHandler;
import filefunctions.CopyTo;
import filefunctions.Delete;
import filefunctions.FileLoading;
import filefunctions.FileSaving;
import filefunctions.List;
import filefunctions.PreviewDocument;
import googlemaps.GoogleMaps;
import mimefen.GetPosition;
import mimefen.StartStopGPSForwarding;
import pushnotifications.GetPhonePushToken;
import pushnotifications.RegisterPushCB;
import pushnotifications.RegisterURLCB;
import vallania.Battery.GetBattery;
import vallania.Camera.SaveTakenPhoto;
import vallania.Camera.TakePhoto;
import vallania.DetectNFC.DetectNFC;
import vallania.DetectNFC.WriteNFC;
import vallania.ScanBarcode.ScanBarcode;
import vallania.ScreenLocking.SetScreenAutoLock;
import vallania.Sound.PlaySound;
import vallania.Vibrate.VibrateDevice;
import veltavia.MyPosition;

public class WebViewActivity extends Activity {

    public static XWalkView webView;
    public static Activity activity;
    /**
     * While appIsReady is false, AppIsReady keeps a link waiting in receivedURL instead of handing
     * it to the page.
     */
    public static boolean appIsReady = false;
    /**
     * While writeNFC is true, handleIntent writes the intent's nfcMessage extra to a delivered tag
     * instead of reading it.
     */
    public static boolean writeNFC = false;
    // The tapped push notification, read back by Control.getClickedNotification
    public static String notif_title = "";
    public static String notif_body = "";
    /**
     * notif_data starts as "{}" so a reader gets an empty JSON object before any notification was
     * tapped. handleIntent overwrites all three fields together, and a missing extra makes its
     * field null.
     */
    public static String notif_data = "{}";
    // A link that opened the app before the page said app-is-ready
    private static String receivedURL;
    /**
     * Kept as a field so that handleIntent passes tags to the same DetectNFC object the page was
     * given.
     */
    private DetectNFC detectNFC;
    private NfcAdapter nfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        webView = new XWalkView(this);
        setContentView(webView);

        detectNFC = new DetectNFC(this);
        // Each object is registered under its simple class name, so renaming a bridge class
        // changes the name the page must use. For example, Control is reached as Control.
        Object[] bridges = {
                new Control(this), new GetPayload(this, this), new Platform(), new SendData(this, this),
                new SetLoginInfo(this, this), new QueryHandler(this), new CopyTo(this, this), new Delete(this, this),
                new FileLoading(this), new FileSaving(this), new List(this, this), new PreviewDocument(this),
                new GoogleMaps(this), new GetPosition(this, this), new StartStopGPSForwarding(), new MyPosition(this),
                new GetPhonePushToken(this, this), new RegisterPushCB(this, this), new RegisterURLCB(this, this),
                new GetBattery(this, this), new TakePhoto(this, this), detectNFC, new WriteNFC(this, this),
                new ScanBarcode(this), new SetScreenAutoLock(this), new PlaySound(this), new VibrateDevice(this)
        };
        for (Object bridge : bridges) {
            webView.addJavascriptInterface(bridge, bridge.getClass().getSimpleName());
        }

        // The web app that getPayload unpacked, else the bundled start page
        File webApp = new File(getDir("internalAssets", MODE_PRIVATE), "index.html");
        if (webApp.exists()) {
            webView.load("file:///" + webApp, null);
        } else {
            webView.load("file:///android_asset/index.html", null);
        }

        // getDefaultAdapter returns null on a device without NFC, which is why onResume and
        // onPause both check it.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // SINGLE_TOP makes a tag reach onNewIntent of the running activity instead of starting
        // another one. onResume hands this pending intent to foreground dispatch.
        DetectNFC.pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, WebViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // The launching intent goes through the same handling, so a tag, a tapped notification or
        // a link that started the app is not lost.
        handleIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // With null filters and tech lists, every tag is sent to this activity while it is in
            // front.
            nfcAdapter.enableForegroundDispatch(this, DetectNFC.pendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            // Foreground dispatch may only be on while the activity is resumed, so it is turned
            // off here.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent rather than the one that
        // first started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // One intent may carry a tag, notification extras and a view link, and each of the three
        // checks runs on its own.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            if (writeNFC) {
                WriteNFC.writeTag(this, tag, intent.getStringExtra("nfcMessage"));
            } else {
                detectNFC.detectNFC(intent, tag);
            }
        }
        if (intent.hasExtra("pushNotification")) {
            notif_title = intent.getStringExtra("title");
            notif_body = intent.getStringExtra("body");
            notif_data = intent.getStringExtra("data");
        }
        // The link is stored first. AppIsReady sends it only if the page is already ready;
        // otherwise a later link replaces one that is still unsent.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            receivedURL = intent.getData().toString();
            AppIsReady();
        }
    }

    // Hands a link that opened the app to the page once the page is ready for it
    public static void AppIsReady() {
        // Clearing receivedURL after sending keeps a second call from handing over the same link
        // again.
        if (appIsReady && receivedURL != null) {
            RegisterURLCB.sendDataToJS(activity, receivedURL);
            receivedURL = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests 500, 1000 and 2000 go to scalePhoto with false and no path. Request 100 also
        // needs data, and its URI is turned into a file path and passed with true. A result other
        // than RESULT_OK does nothing here.
        if ((requestCode == 500 || requestCode == 1000 || requestCode == 2000) && resultCode == RESULT_OK) {
            SaveTakenPhoto.scalePhoto(this, requestCode, false, null);
        } else if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            SaveTakenPhoto.scalePhoto(this, 100, true, imagePath(data.getData()));
        }

        // Every result is also offered to the barcode integrator, which returns null for request
        // codes that are not its own. A photo result therefore reaches neither scan branch.
        IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scan != null) {
            // Null contents mean the scanner closed without a code, so the page gets an abort.
            if (scan.getContents() == null) {
                ScanBarcode.sendAbortToJS(this);
            } else {
                ScanBarcode.sendDataToJS(this, scan.getContents());
                // With callback onScan, id 7 and code 12"3, the page loads
                // javascript:onScan(7,0,"12\"3"), because JSONObject.quote adds the quotes and
                // escapes.
                if (!Control.barcodeCallback.equals("")) {
                    webView.load("javascript:" + Control.barcodeCallback + "(" + Control.barcodeId + ",0," + JSONObject.quote(scan.getContents()) + ")", null);
                }
            }
        }
    }

    // The file path of a picked image: a file URI's own path, else the media store's path for it
    private String imagePath(Uri uri) {
        // A file URI already carries its path. Any other URI is looked up in the media store's
        // DATA column, and the result stays null when the cursor is null or has no row.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    @Override
    public void onBackPressed() {
        // A non-empty callback hands Back to the page, and the activity is not closed. With
        // callback goBack, id 2 and info menu, the page loads javascript:goBack(2,0,"menu").
        if (!Control.backButtonCallback.equals("")) {
            webView.load("javascript:" + Control.backButtonCallback + "(" + Control.backButtonId + ",0,\"" + Control.backButtonInfo + "\")", null);
        } else {
            super.onBackPressed();
        }
    }
}
