/*
 * Reads a JPEG's EXIF orientation tag and turns a bitmap upright to match; SaveTakenPhoto reads
 * the tag first and then passes it in here.
 */
package vallania.Camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

public class RotateTakenPhoto {

    public RotateTakenPhoto() {

    }

    public static int resolveBitmapOrientation(File bitmap) throws IOException {
        ExifInterface ei = new ExifInterface(bitmap.getAbsolutePath());
        // Falls back to ORIENTATION_NORMAL when the tag is missing.
        return ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

    }

    public static Bitmap applyOrientation(Bitmap bitmap, int orientation) {
        int rotate = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
            default:
                // Normal, undefined and mirrored orientations come back as the same bitmap,
                // unrotated.
                return bitmap;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(rotate);
        // Returns a new bitmap whose sides are swapped for 90 and 270, e.g. 2000x1500 becomes
        // 1500x2000; filtering smooths the resampled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

}
