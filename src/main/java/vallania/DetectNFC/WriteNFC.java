/*
 * Writes a string from page script to the next NFC tag the user touches. makeIntent stores the
 * callback, id and read-only choice in static fields, raises WebViewActivity.writeNFC and turns on
 * foreground dispatch, so the tag arrives at WebViewActivity with the message in the nfcMessage
 * extra. writeTag then builds a two-record message and either writes it to an NDEF tag or formats
 * a formatable tag with it; every path ends by clearing writeNFC and reporting through
 * makeCallback.
 */
package vallania.DetectNFC;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;

import garsavio.dk.microbizzv2.WebViewActivity;

import org.xwalk.core.JavascriptInterface;

public class WriteNFC {

    private Context context;
    private static String callback;
    private static int id;
    private static boolean makeReadOnly;
    /**
     * Static and set by the constructor, so makeCallback works only after a WriteNFC has been
     * constructed, and it uses the latest instance's activity.
     */
    private static Activity activity;

    public WriteNFC(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @JavascriptInterface
    public void makeIntent(String message, String callbackHere, int idHere, boolean makeReadOnlyHere) {
        Log.d("WriteNFCmakeIntent", "Called!");
        callback = callbackHere;
        id = idHere;
        makeReadOnly = makeReadOnlyHere;

        WebViewActivity.writeNFC = true;

        NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(context);

        Intent nfcIntent = new Intent(context, WebViewActivity.class);
        // reuse the running activity instead of starting a new one
        nfcIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        nfcIntent.putExtra("nfcMessage", message);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // newest message is the one delivered.
        PendingIntent nfcPendingIntent = PendingIntent.getActivity(context, 0, nfcIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        IntentFilter tagFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        // The context must be an Activity, or the cast throws ClassCastException.
        mAdapter.enableForegroundDispatch((Activity) context,nfcPendingIntent, new IntentFilter[]{tagFilter },null);

    }

    /**
     * Returns true only after a full write or format; a size, writability, connection or format
     * failure returns false after a false callback.
     */
    public static boolean writeTag(Context context, Tag tag, String data) {
        Log.d("WriteNFCWriteTag", "Write Tag Called!");
        Log.d("WriteNFCWriteTag", "data: "+data);
        // An Android Application Record naming this package is placed after the data record, so
        // the data stays first in the message.
        NdefRecord appData = NdefRecord.createApplicationRecord(context.getPackageName());
        // The payload is the UTF-8 bytes of data under the MIME type application/<package name>.
        NdefRecord dataRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, ("application/" + context.getPackageName()).getBytes(Charset.forName("UTF-8")), null, data.getBytes(Charset.forName("UTF-8")));
        NdefMessage message = new NdefMessage(new NdefRecord[]{dataRecord, appData});
        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                ndef.connect();
                Log.d("WriteNFCWriteTag", "Connected!");

                // Serialized size of both records, checked against the tag's capacity before any
                // write.
                int size = message.toByteArray().length;

                if (ndef.getMaxSize() < size) {
                    Log.d("WriteNFCWriteTag", "Message is too big!");
                    makeCallback(false);
                    WebViewActivity.writeNFC = false;
                    return false;
                }

                if (!ndef.isWritable()) {
                    Log.d("WriteNFCWriteTag", "Tag is not writable!");
                    makeCallback(false);
                    WebViewActivity.writeNFC = false;
                    return false;
                }
                try {
                    Log.d("WriteNFCWriteTag", "Writing to NFC now!");
                    ndef.writeNdefMessage(message);
                    // Making a tag read-only cannot be undone, so it happens only after the write
                    // succeeded.
                    if (makeReadOnly) {
                        Log.d("WriteNFCWriteTag", "Making Read only!");
                        ndef.makeReadOnly();
                    }
                    Log.d("WriteNFCWriteTag", "Closing!");
                    ndef.close();
                    makeCallback(true);
                    WebViewActivity.writeNFC = false;
                    return true;

                } catch (TagLostException e) {
                    Log.d("WriteNFCTagLostException", "Exception = "+e);
                    makeCallback(false);
                    WebViewActivity.writeNFC = false;
                    return false;
                } catch (IOException ioe) {
                    Log.d("WriteNFCioeException", "Exception = "+ioe);
                    makeCallback(false);
                    WebViewActivity.writeNFC = false;
                    return false;
                } catch (FormatException e) {
                    Log.d("WriteNFCFormattException", "Exception = "+e);
                    makeCallback(false);
                    WebViewActivity.writeNFC = false;
                    return false;
                }
            } else {
                Log.d("WriteNFCWriteTag", "Writing in a working format!");
                // Tags without NDEF support are formatted with the message in one step; the
                // read-only option is not applied on this path.
                NdefFormatable format = NdefFormatable.get(tag);

                if (format != null) {
                    try {
                        format.connect();
                        format.format(message);
                        format.close();
                        makeCallback(true);
                        WebViewActivity.writeNFC = false;
                        return true;
                    } catch (TagLostException e) {
                        makeCallback(false);
                        WebViewActivity.writeNFC = false;
                        return false;
                    } catch (IOException e) {
                        makeCallback(false);
                        WebViewActivity.writeNFC = false;
                        return false;
                    } catch (FormatException e) {
                        makeCallback(false);
                        WebViewActivity.writeNFC = false;
                        return false;
                    }
                } else {
                    // Neither NDEF nor formatable, so nothing can be written.
                    makeCallback(false);
                    WebViewActivity.writeNFC = false;
                    return false;
                }
            }
        } catch (Exception e) {
            makeCallback(false);
            WebViewActivity.writeNFC = false;
            Log.d("WriteNFCException", "Exception = "+e.getMessage());
            makeCallback(false);
            WebViewActivity.writeNFC = false;

            return false;
        }
    }

    /**
     * Loads callback(id, 0, "true") or the "false" string on the UI thread, using the static
     * activity and the callback state stored by makeIntent; the page gets strings, not booleans.
     */
    public static void makeCallback(boolean success) {
        if (success == true) {
            Log.d("WriteNFC","sending callback with true");
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    WebViewActivity.webView.load("javascript:"+callback+"("+id+",0,\"true\")", null);
                }
            });
        } else {
            Log.d("WriteNFC","sending callback with false");
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    WebViewActivity.webView.load("javascript:"+callback+"("+id+",0,\"false\")", null);
                }
            });
        }
    }
}
