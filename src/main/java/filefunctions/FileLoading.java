package filefunctions;

import android.app.Activity;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import garsavio.dk.microbizzv2.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

public class FileLoading {

    Activity activity;
    //Map fra id til base64-data
    private HashMap base64IdHM = new HashMap();

    public FileLoading(Activity activity){
        this.activity = activity;
    }

    @JavascriptInterface
    public void loadFileString(String filename, final String callback, final int id){
        String text = "";
        String success = "true";
        try{
            text = new String(readFile(filename));
        }
        catch(Exception f){
            Log.e("loadFileString", "" + f.getMessage());
            success = "false";
        }

        final String finalText = text;
        final String finalSuccess = success;
        //Sends the text back to Javascript via the WebView (callback) on the UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebViewActivity.webView.load("javascript:" + callback + "("+id+",0,\"" + finalSuccess + "\"," + JSONObject.quote(finalText) + ")", null);
            }
        });
    }

    @JavascriptInterface
    public void loadFileBase64(String filename, final String callback, final int id){
        String dataString = "";
        String success = "true";

        Log.d("loadFileBase64", "called with filename = " + filename);
        Log.d("loadFileBase64", "called with callback = " + callback);
        Log.d("loadFileBase64", "called with ID = " + id);

        try{
            //Base64 encodes the byte array, on one line as it goes into a script string
            dataString = Base64.encodeToString(readFile(filename), Base64.NO_WRAP);
        }
        catch(Exception f){
            Log.e("LoadFileBase64", "" + f.getMessage());
            success = "false";
        }

        final String finalData = dataString;
        final String finalSuccess = success;
        final String base64Msg = "base64String";

        //Sends data back to Javascript via the WebView (callback) on the UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(finalData.length() > 2000) {
                    //Map base64 string by ID so we can access it from plugin in WebView
                    base64IdHM.put(id, finalData);
                    WebViewActivity.webView.load("javascript:" + callback + "("+id+",3)", null);
                } else {
                    //Send base64 string to WebView
                    WebViewActivity.webView.load("javascript:" + callback + "("+id+",0,\"" + finalSuccess + "\",\""+ finalData + "\",\"" + base64Msg + "\")", null);
                }
            }
        });
    }

    @JavascriptInterface
    public String mappedBase64(int id) throws JSONException {

        //Creates Json object that contains 'data', 'msg', and 'success'
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("success", "true");
        jsonObject.put("data", base64IdHM.get(id).toString());
        jsonObject.put("msg", "base64String");

        //Returns base64 string + success boolean
        return jsonObject.toString();
    }

    //Reads a file in external storage, or in its persistent/ folder for a "persistent/" name; a name that leaves the folder is refused
    private static byte[] readFile(String filename) throws IOException {
        String additionalPattern="";

        if(filename.contains("persistent/")) {
            filename=filename.replace("persistent/", "");
            additionalPattern="/persistent";
        }

        File folder = new File(Environment.getExternalStorageDirectory().toString() + additionalPattern);

        if (!folder.exists()) {
            folder.mkdir();
        }

        File file = new File (folder, filename);
        if (!isInside(folder, file)) {
            throw new IOException("File is outside the folder: " + filename);
        }

        //Gets file using FileInputStream and converts it to byte array
        FileInputStream fileInputStream = new FileInputStream (file);
        byte[] bFile = new byte[(int) file.length()];
        fileInputStream.read(bFile);
        return bFile;
    }

    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        return file.getCanonicalPath().startsWith(basePath + File.separator);
    }

}
