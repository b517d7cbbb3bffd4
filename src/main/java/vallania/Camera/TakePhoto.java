/*
 * Lets page script take or pick a photo: after checking that the file name stays inside the
 * persistent folder, it records size, name, quality, callback and id in static fields and asks the
 * user to choose camera or gallery. The camera path launches a capture that writes straight to
 * that file through a FileProvider URI, using the size as request code; the gallery path uses
 * request code 100. SaveTakenPhoto later reads the recorded values through the return getters, so
 * only one request can be pending at a time.
 */
package vallania.Camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import garsavio.dk.microbizzv2.R;
import garsavio.dk.microbizzv2.WebViewActivity;

import org.xwalk.core.JavascriptInterface;

public class TakePhoto extends WebViewActivity {

    /**
     * Static so SaveTakenPhoto can read them after the activity result; each new takePhoto call
     * overwrites the previous request.
     */
    private static int size = 0;
    private static String filename = null;
    private static double quality = 0;
    private static String cb = null;
    private static int id = 0;

    Activity activity;
    Context context;

    public TakePhoto(Activity activity, Context context)
    {
        this.activity = activity;
        this.context = context;
    }

    @JavascriptInterface
    public void takePhoto(final int _size, String _filename, double _quality, String _callback, int _id) {
        File persistentDir = new File(Environment.getExternalStorageDirectory().toString() + "/persistent");
        // A name like ../x.jpg resolves outside the folder and is rejected; the call then returns
        // with no callback and leaves the earlier stored values unchanged.
        if (_filename == null || !isInsideFolder(persistentDir, _filename)) {
            Log.d("takePhoto", "Invalid filename");
            return;
        }
        size = _size;
        filename = _filename;
        quality = _quality;
        cb = _callback;
        id = _id;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        File mediaStorageDir = null;

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                            Log.d("takePhoto", "Android M");

                            mediaStorageDir = new File(Environment.getExternalStorageDirectory().toString() + "/persistent");

                        } else {
                            mediaStorageDir = Environment.getExternalStoragePublicDirectory("/persistent");

                        }

                        File image = new File(mediaStorageDir, filename);
                        // The folder must exist before the camera app writes into it.
                        mediaStorageDir.mkdirs();
                        // The authority must match a provider declared for the app, and
                        // getUriForFile throws IllegalArgumentException if the file lies outside
                        // that provider's configured paths.
                        Uri url = FileProvider.getUriForFile(WebViewActivity.activity, "garsavio.dk.microbizzv2.provider", image);

                        Log.d("takePhoto", "url = " + url);

                        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, url);

                        // The size doubles as the request code; any size other than 500, 1000 or
                        // 2000 starts nothing.
                        if (size == 500) {
                            Log.d("onActivityResult", "500");
                            activity.startActivityForResult(captureIntent, 500);
                        } else if (size == 1000) {
                            Log.d("onActivityResult", "1000");
                            activity.startActivityForResult(captureIntent, 1000);
                        } else if (size == 2000) {
                            Log.d("onActivityResult", "2000");
                            activity.startActivityForResult(captureIntent, 2000);
                        }

                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), 100);

                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.choose_picture_from)).setPositiveButton(context.getString(R.string.choose_camera), dialogClickListener).setNegativeButton(context.getString(R.string.choose_gallery), dialogClickListener).show();
    }



    private static boolean isInsideFolder(File folder, String name) {
        try {
            String base = folder.getCanonicalPath();
            String target = new File(folder, name).getCanonicalPath();
            // Appending the separator keeps a sibling such as persistentOld from matching the
            // prefix, and rejects a name that resolves to the folder itself.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static int returnSize()        {            return size;        }
    public static String returnFileName() {            return filename;    }
    public static double returnQuality()  {            return quality;     }
    public static String returnCallback() {            return cb;          }
    public static int returnId() { return id;           }

}
