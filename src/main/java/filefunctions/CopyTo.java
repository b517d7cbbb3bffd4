/*
 * Copies a file given by URL into the device's external persistent folder by handing it to the
 * system DownloadManager, then tells the page through its JavaScript callback once that download
 * completes. A destination naming "sounds" goes to persistent/sounds and, after the download, is
 * also copied into the app's private internalAssets/sounds folder, which is where Delete and List
 * look for sound names. A broadcast receiver registered for each call ties the completion event
 * back to the enqueued download id.
 */
package filefunctions;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import garsavio.dk.microbizzv2.WebViewActivity;

import org.xwalk.core.JavascriptInterface;

public class CopyTo {

    Activity activity;
    Context context;

    public CopyTo(Activity activity, Context context){
        this.activity = activity;
        this.context = context;
    }

 @JavascriptInterface
    public void copyTo(String originUrl,String destinationUri, final String callback, final int id){
     final String uriPath = originUrl;
     String destinationDirectory="";
     DownloadManager.Request downloadManager=new DownloadManager.Request(Uri.parse(uriPath));
     int toInternal=0;
     long downloadId=-1;
     //The file name is the last part of the path
     final String destinationName=destinationUri.substring(destinationUri.lastIndexOf("/")+1);
     // Example: "persistent/sounds/bell.mp3" gives the name "bell.mp3" and, because it contains
     // "sounds", the persistent/sounds/ folder. A name with no slash is kept whole, since
     // lastIndexOf gives -1 and the substring starts at 0.
     if(destinationUri.contains("sounds")){
         toInternal=1;
         destinationDirectory = Environment.getExternalStorageDirectory().toString() + "/persistent/sounds/";
     }else{
         toInternal=0;
         destinationDirectory = Environment.getExternalStorageDirectory().toString() + "/persistent/";
     }
     try{
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
             downloadManager.allowScanningByMediaScanner();
             downloadManager.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
         }
         //A file Uri in the folder: since Android 10 setDestinationInExternalPublicDir takes only the standard public folders
         File destination = new File(destinationDirectory, destinationName);
         // Creates the folder chain so that the destination file's parent exists before the
         // request is enqueued.
         destination.getParentFile().mkdirs();
         downloadManager.setDestinationUri(Uri.fromFile(destination));
         DownloadManager mgr = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
         // If anything in this block throws, the error is only logged and downloadId stays -1.
         downloadId=mgr.enqueue(downloadManager);


     } catch (Exception f){
         Log.d("copyToException",f.getMessage());
     }
     final boolean soundFile = toInternal==1;
     final long enqueuedId = downloadId;
     //Answers this copy's download only, once
     BroadcastReceiver onComplete=new BroadcastReceiver() {
         public void onReceive(Context ctxt, Intent intent) {
             // DOWNLOAD_COMPLETE is broadcast for every finished download, so events for any other
             // id are ignored.
             if(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)!=enqueuedId){
                 return;
             }
             // The receiver unregisters itself on the first match, so the callback reaches the
             // page once and the receiver does not outlive its download.
             activity.unregisterReceiver(this);
             //A downloaded sound is copied to internalAssets/sounds before the page hears it is there
             if(soundFile){
                 copySoundFilesFromExternalToInternal(destinationName);
             }
             activity.runOnUiThread(new Runnable() {
                 public void run() {
                     WebViewActivity.webView.load("javascript:" + callback +"("+id+",0,\"true\")", null);
                 }});
         }
     };
     activity.registerReceiver(onComplete,
             new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

     }



    public void copySoundFilesFromExternalToInternal(String filename) {

        try {
            InputStream in = new FileInputStream(Environment.getExternalStorageDirectory().toString() + "/persistent/sounds/" + filename);
            context.getExternalFilesDir("/persistent/"+filename);
            new File(context.getDir("internalAssets",Context.MODE_PRIVATE),"sounds").mkdirs();
            String internalsounds=context.getDir("internalAssets",Context.MODE_PRIVATE)+"/sounds/"+filename;
            OutputStream out = new FileOutputStream(internalsounds);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, which ends the copy; the bytes go through a 1 KB
            // buffer.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }catch(Exception e){
            Log.d("copyToException",""+e.getMessage());
        }


    }
}
