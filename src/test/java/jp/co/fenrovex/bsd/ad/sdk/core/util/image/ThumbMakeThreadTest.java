/*
 * Robolectric test of ThumbMakeThread, which makes 100x100 thumbnails for a list of targets in the
 * background, notifies an adapter when they are ready and keeps copies in FileDefine.THUMB_DIR.
 * Native graphics mode lets real JPEGs be encoded, decoded and read pixel by pixel. The helper
 * run() starts a task with execute, asks for a range with request, idles the main looper until
 * getBitmap returns all three thumbnails, and then stops the task with my_cancel. A second run,
 * after the sources are deleted, checks that the thumbnails come back from the disk cache.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import jp.co.fenrovex.bsd.ad.sdk.core.util.file.FileDefine;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.FileUtil;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbMakeThreadTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();
    /**
     * Counts the adapter's onChanged calls, which the task's notifications trigger.
     */
    private int notified;

    /**
     * Three items to match the three targets; only the count and the observers matter, since no
     * view is ever drawn.
     */
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override public int getCount() { return 3; }
        @Override public Object getItem(int position) { return null; }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View view, ViewGroup parent) { return null; }
    };

    /** A 300x200 JPEG, red above and blue below. */
    private File image(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The whole bitmap is painted blue, then clipped to the top 100 rows and painted red, so
        // the top half is red and the bottom half blue.
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, 300, 100);
        canvas.drawColor(Color.RED);
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps the colours close enough that red() still tells the halves apart
            // after compression and scaling.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Runs a task over the targets, asks for the given view range and waits for all three thumbnails. */
    private Bitmap[] run(ArrayList<ThumbTarget> targets, int start, int end) throws Exception {
        ThumbMakeThread task = new ThumbMakeThread();
        task.execute(cr, adapter, targets);
        task.request(start, end);
        Bitmap[] bitmaps = new Bitmap[3];
        // Polls for up to 10 s, idling the main looper on each pass so that work posted to it is
        // handled.
        for (long until = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < until; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 3; i++) {
                bitmaps[i] = task.getBitmap(i);
            }
            if (bitmaps[0] != null && bitmaps[1] != null && bitmaps[2] != null) {
                break;
            }
        }
        // my_cancel runs before the assertions, so the task is stopped even when a thumbnail is
        // missing.
        task.my_cancel();
        for (Bitmap bitmap : bitmaps) {
            assertNotNull(bitmap);
            // The 300x200 source comes back as a 100x100 thumbnail.
            assertEquals(100, bitmap.getWidth());
            assertEquals(100, bitmap.getHeight());
        }
        return bitmaps;
    }

    private static boolean red(int pixel) {
        // Loose thresholds allow for JPEG colour error: a pixel counts as red if its red is above
        // 200 and its blue below 60.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    @Test
    public void makesCachesAndReusesThumbnails() throws Exception {
        // init_mkdir sets FileDefine.THUMB_DIR, where the cached thumbnails are looked for.
        FileUtil.init_mkdir(context);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notified++;
            }
        });
        File[] files = {image("a.jpg"), image("b.jpg"), image("c.jpg")};
        ArrayList<ThumbTarget> targets = new ArrayList<>();
        for (File file : files) {
            // Only b.jpg is marked for 180-degree rotation.
            targets.add(new ThumbTarget(Uri.fromFile(file), file.lastModified(), file.getName().equals("b.jpg")));
        }

        Bitmap[] thumbs = run(targets, 0, 2);
        assertTrue(notified > 0);
        // The unrotated a.jpg keeps red at the top (y 10) and blue at the bottom (y 90).
        assertTrue(red(thumbs[0].getPixel(50, 10)) && !red(thumbs[0].getPixel(50, 90)));
        // b.jpg, turned 180 degrees, has blue on top and red below.
        assertTrue(!red(thumbs[1].getPixel(50, 10)) && red(thumbs[1].getPixel(50, 90)));
        for (File file : files) {
            // The cache file name is the source name, an underscore, its lastModified millis, and
            // .jpg.
            assertTrue(new File(FileDefine.THUMB_DIR, file.getName() + "_" + file.lastModified() + ".jpg").isFile());
            assertTrue(file.delete());
        }

        // The sources are gone: the thumbnails come from the files cached on disk. Asking for the
        // middle one alone fetches its neighbours into the cache too.
        ArrayList<ThumbTarget> again = new ArrayList<>();
        for (ThumbTarget t : targets) {
            // The new targets copy the URI, time and rotation flag, so they match the cached file
            // names.
            again.add(new ThumbTarget(t.getUri(), t.getLastModify(), t.getIs180Rotate()));
        }
        // run() still requires all three bitmaps, which holds only if the neighbours of index 1
        // load as well.
        thumbs = run(again, 1, 1);
        // Thumbnail 1 still shows the rotation, so the cached file holds the rotated image.
        assertTrue(!red(thumbs[1].getPixel(50, 10)) && red(thumbs[1].getPixel(50, 90)));
    }
}
