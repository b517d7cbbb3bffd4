/*
 * Deletes one file named by the page. Names containing "sounds" resolve against the app's private
 * internalAssets folder and all other names against external storage. The page's callback is then
 * always answered with "success".
 */
package filefunctions;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import garsavio.dk.microbizzv2.WebViewActivity;

import org.xwalk.core.JavascriptInterface;

public class Delete {

    Activity activity;
    Context context;

    public Delete(Activity activity, Context context){
        this.activity = activity;
        this.context = context;
    }

    @JavascriptInterface
    public void delete(String filename, final String callback, final int id){

        File file = null;
        File base = null;

        try{

            if(filename.contains("sounds")){
                //File system for e.g. sounds
                base = context.getDir("internalAssets",Context.MODE_PRIVATE);
                file = new File(base + "/" + filename);
            }
            else{
                //External storage
                base = Environment.getExternalStorageDirectory();
                file = new File(base.toString() + "/" + filename);
            }

            // Example: "../x" under external storage resolves outside the base and is left alone;
            // a file that does not exist is skipped as well.
            if (isInside(base, file) && file.exists()) {
                file.delete();
            }
        }
        catch(Exception f){
            Log.d("deleteException", f.getMessage());
        }

        // Runs after the try block, so the page gets the same reply whether or not a file was
        // deleted.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebViewActivity.webView.load("javascript:"+callback+"("+id+",0,\"success\")", null);
            }
        });
    }

    /**
     * Compares canonical paths with a trailing separator, so neither the base itself nor a sibling
     * whose name merely begins with the base's name counts as inside.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        return file.getCanonicalPath().startsWith(basePath + File.separator);
    }


}
