/*
 * Writes data sent from the page into external storage, either as text or as bytes decoded from
 * base64. Both methods map a "persistent/" name into the persistent folder and refuse a resolved
 * path that lies outside that folder. Failures are only logged, since neither method reports back
 * to the page.
 */
package filefunctions;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xwalk.core.JavascriptInterface;

public class FileSaving {

    Context context;

    public FileSaving(Context context){
        this.context = context;
    }

    @JavascriptInterface
    public void saveFileString(String string, String filename){
        String additionalPattern="";

        // replace removes every "persistent/" in the name: "persistent/notes.txt" becomes
        // notes.txt inside <external>/persistent.
        if(filename.contains("persistent/")) {
            filename=filename.replace("persistent/", "");
            additionalPattern="/persistent";
        }

        Log.d("saveFileString", "called with filename = " + filename);

        try{
            File folder = new File(Environment.getExternalStorageDirectory().toString() + additionalPattern);
            if (!folder.exists()) {
                // mkdir creates just this one level. For a name whose subfolders are missing,
                // FileOutputStream throws, and the catch logs it.
                folder.mkdir();
            }
            File file = new File (folder, filename);
            // Checked after ".." is resolved, so a name such as "../other.txt" throws instead of
            // writing outside the folder.
            if (!isInside(folder, file)) {
                throw new IOException("File is outside the folder: " + filename);
            }

            //write the bytes in file
            FileOutputStream fos = new FileOutputStream(file);

            // Writes bytes from the specified byte array to this file output stream
            fos.write(string.getBytes());
            fos.flush();
            fos.close();
        }
        catch(Exception f){
            Log.e("saveFileString", f.getMessage());
        }
    }

    @JavascriptInterface
    public void saveFileBase64(String string, String filename){
        String additionalPattern="";

        if(filename.contains("persistent/")) {
            filename=filename.replace("persistent/", "");
            additionalPattern="/persistent";
        }

        // Same folder mapping and containment check as saveFileString; only the bytes written
        // differ.
        try{
            File folder = new File(Environment.getExternalStorageDirectory().toString() + additionalPattern);
            if (!folder.exists()) {
                folder.mkdir();
            }
            File file = new File (folder, filename);
            if (!isInside(folder, file)) {
                throw new IOException("File is outside the folder: " + filename);
            }

            //Decodes base64 string that has been encoded from Javascript
            byte[] byteArray = Base64.decode(string, Base64.DEFAULT);

            //write the bytes in file
            FileOutputStream fos = new FileOutputStream(file);

            // Writes bytes from the specified byte array to this file output stream
            fos.write(byteArray);
            fos.flush();
            fos.close();
        }
        catch(Exception f){
            Log.e("saveFileBase64", f.getMessage());
        }
    }

    /**
     * A path equal to the folder itself also fails, because the separator is appended before
     * comparing.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        return file.getCanonicalPath().startsWith(basePath + File.separator);
    }

}
