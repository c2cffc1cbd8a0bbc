/*
 * Stand-in for the device's camera app, storage and media store under Robolectric: the storage
 * is mounted, the user allows the camera and the storage, and each picture request (MediaStore.ACTION_IMAGE_CAPTURE) gets a
 * picture, a 64 x 48 JPEG of four coloured quarters, written to the URI it gives, and the result
 * OK handed back. The tests and the start command install it with CameraApp.install(activity).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.OutputStream;

/**
 * Answers each image-capture request the activity starts by polling the main looper every 10 ms,
 * drawing the four-quarter picture into the request's EXTRA_OUTPUT URI and calling
 * onActivityResult with an empty intent at once, where a real camera app shows its own screen and
 * waits for the user.
 */
public final class CameraApp {

    public static final int WIDTH = 64;
    public static final int HEIGHT = 48;
    /** Colours of the quarters: top left, top right, bottom left, bottom right. */
    public static final int[] QUARTERS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};

    private CameraApp() {
    }

    public static void install(Activity activity) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreProvider());

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ShadowActivity shadow = shadowOf(activity);
                ShadowActivity.IntentForResult next = shadow.peekNextStartedActivityForResult();
                if (next != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(next.intent.getAction())) {
                    shadow.getNextStartedActivityForResult();
                    Uri output = next.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    shadow.callOnActivityResult(next.requestCode, takePicture(activity, output), new Intent());
                }
                handler.postDelayed(this, 10);
            }
        });
    }

    private static int takePicture(Activity activity, Uri output) {
        Bitmap picture = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint();
        for (int i = 0; i < 4; i++) {
            paint.setColor(QUARTERS[i]);
            canvas.drawRect(i % 2 * WIDTH / 2, i / 2 * HEIGHT / 2, (i % 2 + 1) * WIDTH / 2, (i / 2 + 1) * HEIGHT / 2, paint);
        }
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
            return Activity.RESULT_OK;
        } catch (Exception e) {
            return Activity.RESULT_CANCELED;
        }
    }

    /** The media store, with no images in it. */
    private static final class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return new MatrixCursor(projection);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Inserting gives null here, where the real media store returns the URI of the new row.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
