/*
 * Reads an NFC tag's first NDEF record as an NFC Forum text record and hands the text to page
 * script. setCallback stores the callback name and id in static fields, so the most recent
 * registration receives every later read made by detectNFC.
 */
package vallania.DetectNFC;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Parcelable;
import android.util.Log;

import garsavio.dk.microbizzv2.WebViewActivity;

import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

public class DetectNFC {

    public static PendingIntent pendingIntent;

    private static String callback;
    private static int id;

    Activity activity;

    public DetectNFC(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void setCallback(String cb, int _id) {
        callback = cb;
        id = _id;
    }

    public void detectNFC(final Intent intent, Tag tag) {
        Log.d("detectNFC", "Læser tag!");

        // Ndef.get returns null for tags without NDEF; connect then throws and the catch only
        // logs, so the page gets no callback.
        Ndef ndef = Ndef.get(tag);

        try {
            ndef.connect();
            Log.d("detectNFC", "Connected!");

            Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMessages != null) {
                NdefMessage[] ndefMessages = new NdefMessage[rawMessages.length];
                for (int i = 0; i < rawMessages.length; i++) {
                    ndefMessages[i] = (NdefMessage) rawMessages[i];
                }
                NdefRecord[] records = ndefMessages[0].getRecords();

                NdefRecord firstRecord = records[0];

                // Text record: the status byte holds the encoding flag and the language code length
                byte[] recordPayload = firstRecord.getPayload();
                String textEncoding = ((recordPayload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
                int languageCodeLength = recordPayload[0] & 0x3F;
                String languageCode = new String(recordPayload, 1, languageCodeLength, "US-ASCII");
                // Example: status 0x02 gives UTF-8 and a two-byte language code such as en, so the
                // text starts at byte 3 and runs to the end.
                String text = new String(recordPayload, languageCodeLength + 1, recordPayload.length - languageCodeLength - 1, textEncoding);
                Log.d("detectNFC", "Text = "+text);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // JSONObject.quote wraps the text in double quotes and escapes quotes,
                        // backslashes and control characters, so it arrives as one string
                        // argument.
                        WebViewActivity.webView.load("javascript:" + callback + "(" + id + ",0," + JSONObject.quote(text) + ")", null);
                    }
                });

                ndef.close();
            }

        } catch (Exception e) {
            Log.d("detectNFC", "Exception = " + e.getMessage());
        }
    }

}
