/*
 * Drives the main screen's onNewIntent and onBackPressed with intents shaped as the system sends
 * them, then reads through js() the javascript: URL the page got. Answers take the form
 * name(id,0,value). NFC intents carry a Tag made by tag(), links must wait for the page's
 * app-is-ready control, and tapped notifications are read back through the Control bridge. The
 * writeNFC flag and the back-button callback that these tests change are put back by
 * MainScreenTest.
 */
package garsavio.dk.microbizzv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Parcelable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Proxy;

import basicfunctions.Control;
import pushnotifications.RegisterURLCB;
import vallania.DetectNFC.DetectNFC;
import vallania.DetectNFC.WriteNFC;

public class WebViewActivityTest extends MainScreenTest {

    /** A tag of one technology (NDEF: writable), connected as connect() leaves it; its NFC service takes every write. */
    private static Tag tag(int technology) {
        Bundle extras = new Bundle();
        // Ndef reads its maximum size and card state from these extras: 256 bytes, read-write, so
        // the tag reports as writable.
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 256);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        // The proxied service answers every call with true where a boolean is returned and 0
        // otherwise, so tag calls on the write path report success.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? (Object) true : (Object) 0);
        Tag tag = new Tag(new byte[]{1}, new int[]{technology}, new Bundle[]{extras}, 1, 0, service);
        // Marking the technology as connected lets calls on it go ahead without calling connect().
        tag.setConnectedTechnology(technology);
        return tag;
    }

    @Test
    public void nfcTagTextIsReadToThePage() {
        ((DetectNFC) bridge("DetectNFC")).setCallback("cb", 7);
        // The text holds quotes, so the page must get it JSON-quoted: cb(7,0,"hej \"du\"").
        NdefMessage text = new NdefMessage(NdefRecord.createTextRecord("da", "hej \"du\""));
        activity.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(TagTechnology.NDEF))
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{text}));
        assertEquals("javascript:cb(7,0," + JSONObject.quote("hej \"du\"") + ")", js());
    }

    @Test
    public void nfcWriteGoesToTheNextTagAndAnswersTrueOrFalse() {
        WriteNFC writer = bridge("WriteNFC");
        writer.makeIntent("hello", "cb", 8, false);
        // makeIntent hands the adapter a PendingIntent; its saved intent carries the text under
        // nfcMessage and is what the next tag arrives with.
        Intent dispatched = shadowOf(shadowOf(NfcAdapter.getDefaultAdapter(activity)).getIntent()).getSavedIntent();
        assertEquals("hello", dispatched.getStringExtra("nfcMessage"));
        // An NDEF tag takes the write and answers "true", after which writeNFC is false again.
        activity.onNewIntent(new Intent(dispatched).putExtra(NfcAdapter.EXTRA_TAG, tag(TagTechnology.NDEF)));
        assertEquals("javascript:cb(8,0,\"true\")", js());
        assertFalse(WebViewActivity.writeNFC);

        writer.makeIntent("hello", "cb", 8, false);
        // A mock tag from ShadowNfcAdapter offers no technology set up by tag(), so the write
        // answers "false" and still clears writeNFC.
        activity.onNewIntent(new Intent(dispatched).putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag()));
        assertEquals("javascript:cb(8,0,\"false\")", js());
        assertFalse(WebViewActivity.writeNFC);

        writer.makeIntent("hello", "cb", 8, false);
        // A tag that is only NDEF_FORMATABLE is also written, answering "true".
        activity.onNewIntent(new Intent(dispatched).putExtra(NfcAdapter.EXTRA_TAG, tag(TagTechnology.NDEF_FORMATABLE)));
        assertEquals("javascript:cb(8,0,\"true\")", js());
    }

    @Test
    public void tappedNotificationIsReadBackAsJson() throws Exception {
        Control control = bridge("Control");
        // Before any notification is tapped, data reads as an empty JSON object.
        assertEquals("{}", new JSONObject(control.getClickedNotification()).getJSONObject("data").toString());
        // The pushNotification extra marks the intent as a tapped notification; the quoted title
        // and the newline in the body check that the values survive JSON escaping.
        activity.onNewIntent(new Intent(app(), WebViewActivity.class).putExtra("pushNotification", "pushNotification")
                .putExtra("title", "Ny \"opgave\"").putExtra("body", "Hent\nvarer").putExtra("data", "{\"job\":7}"));
        JSONObject clicked = new JSONObject(control.getClickedNotification());
        assertEquals("Ny \"opgave\"", clicked.getString("title"));
        assertEquals("Hent\nvarer", clicked.getString("body"));
        assertEquals(7, clicked.getJSONObject("data").getInt("job"));
    }

    @Test
    public void linkWaitsForAppIsReadyThenGoesToTheUrlCallback() {
        ((RegisterURLCB) bridge("RegisterURLCB")).registerURLCB("cb", "9");
        // The quotes and the & make the link need JSON quoting when it is passed to the page.
        String early = "garsavio://job?id=1&name=\"a\"";
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(early)));
        // Before app-is-ready the link is held, so the last URL loaded is still the page itself.
        assertEquals("file:///android_asset/index.html", js());
        ((Control) bridge("Control")).control("app-is-ready", true);
        // app-is-ready releases the held link to the callback; the later link goes straight
        // through.
        assertEquals("javascript:cb(9,0," + JSONObject.quote(early) + ")", js());
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("garsavio://later")));
        assertEquals("javascript:cb(9,0," + JSONObject.quote("garsavio://later") + ")", js());
    }

    @Test
    public void backKeyGoesToThePageCallbackElseClosesTheScreen() {
        ((Control) bridge("Control")).backButton("cb", 2);
        activity.onBackPressed();
        assertEquals("javascript:cb(2,0,\"android-back-button\")", js());
        assertFalse(activity.isFinishing());
        // With the callback name empty, the back key no longer reaches the page and the screen
        // finishes.
        Control.backButtonCallback = "";
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
