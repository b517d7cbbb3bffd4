package filefunctions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.xwalk.core.JavascriptInterface;

public class PreviewDocument {


    Activity activity;

    public PreviewDocument(Activity activity){
        this.activity = activity;

    }

    @JavascriptInterface
    public void previewDocument(String filename) {


        // Every "persistent/" is stripped because the folder below already adds /persistent.
        if (filename.contains("persistent/")) {
            filename = filename.replace("persistent/", "");

        }

        Log.d("previewDocument", "called with filename = " + filename);


        try {

            File folder=new File(Environment.getExternalStorageDirectory().toString() + "/persistent");
            File file=new File(folder,filename);
            if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                throw new IOException("File is outside the folder: " + filename);
            }

            Intent openFile=new Intent(Intent.ACTION_VIEW);

            openFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Example: "report.pdf" gives the extension "pdf", which MimeTypeMap maps to
            // application/pdf.
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // The authority is the package name plus ".provider", and it must match a FileProvider
            // declared for the app, otherwise getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);

            if (extension.equalsIgnoreCase("") || mimeType == null) {
                // if there is no extension or there is no definite mimetype, still try to open the file
                openFile.setDataAndType(uri, "text/*");
            } else {
                openFile.setDataAndType(uri, mimeType);
            }

            // When no app can handle the Intent, this throws ActivityNotFoundException, which the
            // catch turns into the toast.
            activity.startActivity(openFile);
        }
        catch (Exception e) {

            Log.e("previewDocument", e.getMessage());
            Toast.makeText(activity, "Kunne ikke finde en app til at vise filen", Toast.LENGTH_SHORT).show();

        }


    }

}
