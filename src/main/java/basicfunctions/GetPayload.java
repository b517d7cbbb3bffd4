/*
 * Downloads a zip payload from a URL given by the web page, unpacks it into the app's private
 * "internalAssets" directory and reloads the web view from it. getPayload enqueues the download
 * with the system DownloadManager and registers a broadcast receiver. When the completion
 * broadcast for that download arrives, unpackZipAndDelete extracts every entry, deletes the zip,
 * copies the bundled nativebridge.js over any file of that name from the archive, and loads
 * internalAssets/index.html. The receiver then unregisters itself, clears the web view cache and
 * recreates the activity.
 */
package basicfunctions;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import garsavio.dk.microbizzv2.WebViewActivity;

import org.xwalk.core.JavascriptInterface;

public class GetPayload {

    Activity activity;
    Context context;
    private BroadcastReceiver onComplete;

    public GetPayload(Activity _activity, Context _context) {
        activity = _activity;
        context = _context;
    }

    @JavascriptInterface
    public void getPayload(String url) {

        Log.d("getPay", "Payload hentes fra url = " + url);
        String path = "";
        // If parsing or enqueueing throws, path stays "" and downloadId stays -1, and the receiver
        // below is still registered.
        long downloadId = -1;

        try {
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "app.zip");

            // Built by hand to name the same folder as the request's destination, the public
            // Downloads directory on external storage; "app.zip" is appended when unpacking.
            path = Environment.getExternalStorageDirectory().toString() + "/Download/";
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadId = dm.enqueue(request);

        } catch (Exception e) {
            Log.d("getPayloadException", "payloadException: " + e.getMessage());
        }

        // Copied into finals so the anonymous receiver can capture them; each getPayload call
        // overwrites onComplete with a new receiver.
        final String finalPath = path;
        final long enqueuedId = downloadId;
        onComplete = new BroadcastReceiver() {

            @Override
            public void onReceive(Context ctxt, Intent intent) {
                // Only the payload's own download is unpacked
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != enqueuedId) {
                    return;
                }

                Log.d("getPayload", "app.zip succesfully downloaded to path = " + finalPath + " now unzipping!");
                unpackZipAndDelete(finalPath, "app.zip");

                // Unregistering through this removes exactly the receiver that handled the
                // broadcast, so it cannot unpack a second time.
                activity.unregisterReceiver(this);
                Log.d("getPayload", "receiver unregistered");
                WebViewActivity.webView.clearCache(true);
                // Runs after unpackZipAndDelete has finished, including its queued load of
                // index.html.
                activity.recreate();
            }
        };

        activity.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private void unpackZipAndDelete(String path, String zipname) {
        Log.d("unpackZip", "Unpacking file: " + zipname);

        InputStream is;
        ZipInputStream zis;
        try {
            String fName;

            // getDir creates the directory when it is missing, so the mkdirs branch in dirChecker
            // is only a fallback.
            dirChecker("internalAssets");

            is = new FileInputStream(path + zipname);
            zis = new ZipInputStream(
                    new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            // Canonical form with a trailing separator, so the prefix test below cannot match a
            // sibling directory such as "internalAssetsX".
            String targetDir = context.getDir("internalAssets", Context.MODE_PRIVATE).getCanonicalPath() + File.separator;

            while ((ze = zis.getNextEntry()) != null) {
                fName = ze.getName();

                // skip entries that would end up outside the target directory
                File target = new File(context.getDir("internalAssets", Context.MODE_PRIVATE) + "/" + fName);
                // An entry named "../x" resolves to the parent of internalAssets, fails this
                // prefix test and is skipped without being written.
                if (!target.getCanonicalPath().startsWith(targetDir)) {
                    zis.closeEntry();
                    continue;
                }

                if (ze.isDirectory()) {
                    File fmd = new File(context.getDir("internalAssets", Context.MODE_PRIVATE) + "/" + fName);
                    System.out.println("laver mappen: " + fmd);
                    fmd.mkdirs();
                    continue;
                }

                // Parent folders are created first, so an entry such as "js/app.js" can be written
                // even when the archive has no "js/" directory entry.
                target.getParentFile().mkdirs(); // an archive need not list the folders of its files
                FileOutputStream fout = new FileOutputStream(context.getDir("internalAssets", Context.MODE_PRIVATE) + "/" + fName);

                // read the entry and write it out
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }

            // Any IOException in the loop jumps to the catch, which only logs it; the deletion,
            // bridge copy and reload below run whether or not extraction finished.
            zis.close();

        } catch (IOException e) {

            Log.d("unpackZipException", "" + e.getMessage());

            Log.d("unpackZipException", "Unpacking " + e.getMessage());
        }
        Log.d("unpackZip", "Unpacking done");

        Log.d("unpackZip", "Deleting the file");
        // Deleting the archive leaves only the extracted files behind.
        File file = new File(path + zipname);

        if (file.exists()) {
            file.delete();
            Log.d("unpackZip", "Deleting done");
        } else {
            Log.d("unpackZip", "Unpacking file doesn't exist!!!");
        }

        try {
            // Runs after extraction, so the bundled nativebridge.js replaces any file of that name
            // taken from the archive.
            copyNativeBridge();
        } catch (IOException e) {
            Log.d("copyNativeBridgeExcep", "" + e.getMessage());
            Log.d("copyNativeException", "Unpacking " + e.getMessage());
        }

        // The web view is loaded on the UI thread; when this already runs there, runOnUiThread
        // executes the Runnable immediately.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                WebViewActivity.webView.load("file:///" + context.getDir("internalAssets", Context.MODE_PRIVATE) + "/index.html", null);
            }
        });

    }

    private void dirChecker(String file) {

        File f = context.getDir(file, Context.MODE_PRIVATE);

        if (!f.isDirectory()) {

            f.mkdirs();
        }
    }

    public void copyNativeBridge() throws IOException {
        try {
            Log.d("copyNativeBridge", "Copying nativebridge.js");

            AssetManager assetManager = context.getAssets();

            // Reads nativebridge.js from the app's assets; if it is missing, the exception is
            // logged below and any extracted copy stays in place.
            InputStream in = assetManager.open("nativebridge.js");
            OutputStream out = new FileOutputStream(context.getDir("internalAssets", Context.MODE_PRIVATE) + "/nativebridge.js");

            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

            in.close();
            out.close();
            Log.d("copyNativeBridge", "Done copying nativebridge.js");
        } catch (Exception e) {
            Log.d("copyNativeBridgeExcep", "" + e.getMessage());
            Log.d("copyNativeException()", "Unpacking " + e.getMessage());
        }
    }
}
