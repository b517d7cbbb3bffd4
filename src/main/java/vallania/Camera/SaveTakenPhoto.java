/*
 * Finishes a photo request started by TakePhoto: the file named in TakePhoto's static state is
 * downsampled, turned upright by its EXIF tag and rewritten in place as JPEG. Then the page's
 * callback gets the stored id, a zero and true or false. A gallery pick is first copied into the
 * persistent folder under the same name, so both sources end up at one path.
 */
package vallania.Camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import garsavio.dk.microbizzv2.WebViewActivity;

public class SaveTakenPhoto {


    /**
     * Called after the camera or gallery returns; localImage marks a gallery pick whose path is
     * given, and requestCode only appears in the success log.
     */
    public static void scalePhoto(final Activity activity, final int requestCode, boolean localImage, String pathOfLocalImage) {
        Log.d("scalePhoto", "kaldt!");
        if(localImage)
        {
            try {
                // A failed copy is not reported here; it shows up below as a decode failure when
                // no file exists at the target path.
                copyImageToPersistentFolder(pathOfLocalImage);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        int size = TakePhoto.returnSize();

        try {

            int sampleSize = 0;

            switch (size) {
                case 500:
                    sampleSize = 4;
                    break;
                case 1000:
                    sampleSize = 2;
                    break;
            }

            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inPreferredConfig = Bitmap.Config.ARGB_8888;
            option.inSampleSize = sampleSize;
            Bitmap decodedBitmap = null;

            File mediaStorageDir = null;
            File image = null;

            // The folder is chosen with the same version check TakePhoto used when the camera
            // wrote the file, so both name the same path.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                Log.d("scalePhoto", "Android M");

                mediaStorageDir = new File(Environment.getExternalStorageDirectory().toString() + "/persistent");
                image = new File(mediaStorageDir, TakePhoto.returnFileName());
                // With 1024x768 bounds a 4000x3000 photo decodes at sample 2, giving 2000x1500.
                decodedBitmap = decodeFile(image,1024, 768);

            } else {
                mediaStorageDir = Environment.getExternalStoragePublicDirectory("/persistent");
                image = new File(mediaStorageDir, TakePhoto.returnFileName());
                decodedBitmap = decodeFile(image,1024, 768);
            }

            Log.d("scalePhoto", mediaStorageDir.toString());
            // If decoding failed, decodedBitmap is null and this throws, landing in the outer catch,
            // which tells the page that the photo was not saved.
            int width = decodedBitmap.getWidth();
            int height = decodedBitmap.getHeight();

            Bitmap scaledBitMap = Bitmap.createScaledBitmap(decodedBitmap, width, height, false);
            int orientation = 0;
            // The EXIF tag must be read before the FileOutputStream below truncates the file; on
            // failure orientation stays 0, which applyOrientation leaves unrotated.
            try {
                orientation = RotateTakenPhoto.resolveBitmapOrientation(image);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                FileOutputStream out = new FileOutputStream(image);

                Bitmap rotatedBitmap = RotateTakenPhoto.applyOrientation(scaledBitMap, orientation);

                // The re-encoded JPEG holds the already rotated pixels, so viewers no longer need
                // the orientation tag.
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                out.flush();
                out.close();

                rotatedBitmap.recycle();

                System.gc();

            } catch (Exception e) {
                Log.d("scalePhoto Exception", "" + e.getMessage());
                // Rethrowing sends control to the outer catch, which reports false to the page.
                throw e;
            }


            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Reached only when the file was written; a failure answers (id, 0, false) below.
                    WebViewActivity.webView.load("javascript:" + TakePhoto.returnCallback() + "(" + TakePhoto.returnId() + ",0,true" + ")", null);
                    Log.d("SaveTakenPhoto", "Billedet blev gemt med size = " + requestCode);
                }
            });
        } catch (Exception e) {
            Log.d("scalePhoto Exception", "" + e.getMessage());

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Log.d("SaveTakenPhoto", "Billedet blev ikke gemt!");
                    WebViewActivity.webView.load("javascript:" + TakePhoto.returnCallback() + "(" + TakePhoto.returnId() + ",0,false" + ")", null);
                }
            });
        }
    }


    /**
     * Copies the picked file to persistent/<filename> under the external storage root, creating
     * the folder first; every exception is caught inside, so the caller's catch never sees one.
     */
    public static void copyImageToPersistentFolder(String pathOfLocalImage) throws IOException {
        try {
            InputStream is = new FileInputStream(pathOfLocalImage);
            new File(Environment.getExternalStorageDirectory(), "persistent").mkdirs();

            OutputStream os = new FileOutputStream((Environment.getExternalStorageDirectory().toString() + "/persistent/" + TakePhoto.returnFileName()));

            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
            is.close();
            os.close();
        } catch (Exception e) {

        }

    }

    /**
     * Decodes the file downsampled by a power of two that keeps both sides at least width and
     * height.
     */
    public static Bitmap decodeFile(File f, int width, int height) {
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);

            int scale = 1;
            // Doubles while both halves still meet the bounds: 4000x3000 against 1024x768 passes
            // at scale 1 (2000, 1500), then 1000 < 1024 at scale 2, so scale stays 2.
            while (o.outWidth / scale / 2 >= width && o.outHeight / scale / 2 >= height) {
                scale *= 2;
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // A fresh stream is needed because the bounds pass read the first one; a missing file
            // returns null, and an undecodable image makes decodeStream return null too.
            return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        } catch (FileNotFoundException e) {
        }
        return null;
    }

    /**
     * Same halving idea, but it starts only when a side exceeds its bound and tests the halved
     * size: 4000x3000 against 1024x768 gives 2, since 1500/2 = 750 < 768.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                            int reqHeight) {
        //billedets raw højde og bredde
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1; //preset

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
