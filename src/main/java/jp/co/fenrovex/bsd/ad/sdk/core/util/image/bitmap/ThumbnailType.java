package jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap;

import android.content.ContentResolver;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.InputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/**
 * The type that BitmapCreator makes a thumbnail by: the image's EXIF orientation
 * (ExifInterface.ORIENTATION_*), 0 meaning the image as it is.
 */
public class ThumbnailType {

    /**
     * @return the orientation stored in the image, or 0 if it has none or can't be read
     */
    public static int getThumbnailScaleType(ContentResolver cr, Uri uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
        try (InputStream in = cr.openInputStream(uri)) {
            return new ExifInterface(in).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (Exception e) {
            Mes.e(e.toString());
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
    }
}
