/*
 * Lists the names of plain files in one folder and sends them to the page's callback as a JSON
 * array. Locations containing "sounds" resolve under the app's private internalAssets folder and
 * all others under external storage. Subfolders are left out of the list.
 */
package filefunctions;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import garsavio.dk.microbizzv2.WebViewActivity;

import org.json.JSONArray;
import org.xwalk.core.JavascriptInterface;

public class List {

    Activity activity;
    Context context;

    public List(Activity activity, Context context){
        this.activity = activity;
        this.context = context;
    }

    @JavascriptInterface
    public void list(String location, final String callback, final int id){

        Log.d("list", "localdir = " + location);

        File directory;
        File base;

        final JSONArray jsonArray = new JSONArray();

        if (location.contains("sounds")) {
            //File system for e.g. sounds
            base = context.getDir("internalAssets",Context.MODE_PRIVATE);
            // location is appended with no separator, so it must start with "/": "/sounds" gives
            // <internalAssets>/sounds.
            directory = new File(base + location);
        }
        else {
            //External storage
            base = Environment.getExternalStorageDirectory();
            directory = new File(base.toString() + location);
        }

        try {

            String basePath = base.getCanonicalPath();
            String directoryPath = directory.getCanonicalPath();
            // Unlike the file checks in Delete and FileSaving, this one accepts the base folder
            // itself, so the root can be listed.
            if (!directoryPath.equals(basePath) && !directoryPath.startsWith(basePath + File.separator)) {
                throw new IOException("Directory is outside the folder: " + location);
            }

            // listFiles returns null for a missing folder. The loop then throws, the catch logs
            // it, and the page receives an empty array.
            for (File f : directory.listFiles()) {
                if (f.isFile())
                {
                    jsonArray.put(f.getName());
                }
            }
        }
        catch(Exception e){
            Log.d("listException",""+e.getMessage());
        }

        Log.d("list", "jsonArray med filnavne = " + jsonArray);

        //Sends data back to Javascript via the WebView (callback) on the UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The JSONArray's string form is a JSON array literal, which is also valid
                // JavaScript, so it is passed inline as the third argument.
                WebViewActivity.webView.load("javascript:"+callback+"("+id+",0," + jsonArray + ")", null);
                WebViewActivity.webView.load("javascript:console.log('CALlBACK RAN')", null);

            }
        });
    }


}
