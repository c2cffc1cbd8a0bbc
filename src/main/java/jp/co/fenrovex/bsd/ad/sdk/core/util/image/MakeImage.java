package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.OutputStream;

/**
 * Bitmap turning and saving.
 */
public class MakeImage {

    /**
     * @return a copy of the bitmap turned by the given degrees
     */
    public static Bitmap doneRotate180(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes the bitmap as a JPEG.
     *
     * @return the URI written, or null if the bitmap could not be written
     */
    public static Uri SaveImageData(ContentResolver cr, Uri uri, Bitmap bitmap, int quality) throws Exception {
        try (OutputStream out = cr.openOutputStream(uri)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out) ? uri : null;
        }
    }
}
