package jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Makes thumbnail bitmaps of an image.
 */
public class BitmapCreator {

    private final ContentResolver mCr;
    private final Uri mUri;

    public BitmapCreator(ContentResolver cr, Uri uri) {
        mCr = cr;
        mUri = uri;
    }

    /**
     * Decodes the image sampled down to about the size asked, turns it upright and fills the
     * thumbnail with its centre.
     *
     * @param type   a ThumbnailType (EXIF orientation; 0 as it is)
     * @param width  the thumbnail's width
     * @param height the thumbnail's height
     * @return a width x height bitmap
     * @throws IOException if the image can't be read or decoded
     */
    public Bitmap createThumbnailBitmap(int type, int width, int height) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap image = decode(options);

        int degrees = type == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : type == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : type == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        boolean turned = degrees % 180 != 0;
        float scale = Math.max((float) width / (turned ? image.getHeight() : image.getWidth()),
                (float) height / (turned ? image.getWidth() : image.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postTranslate(-image.getWidth() / 2f, -image.getHeight() / 2f);
        matrix.postRotate(degrees);
        matrix.postScale(scale, scale);
        matrix.postTranslate(width / 2f, height / 2f);

        Bitmap thumb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumb);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(image, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        image.recycle();
        return thumb;
    }

    private Bitmap decode(BitmapFactory.Options options) throws IOException {
        try (InputStream in = mCr.openInputStream(mUri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (options.outWidth <= 0 || (bitmap == null && !options.inJustDecodeBounds)) {
                throw new IOException("not an image: " + mUri);
            }
            return bitmap;
        }
    }
}
