/*
 * Checks the RenderingPlugin's image actions under Robolectric with native graphics, so real
 * Bitmap decoding, compression and pixel reads run. The tests cover importing JPEG and PNG files
 * with createImage, refusing small images, and the decode semaphore after an interrupt. They also
 * cover the camera picture copy, setting and resetting filter parameters, and the exec filters.
 * Test images are flat-colour bitmaps written to the activity's cache directory. Results are read
 * back from the files the plugin writes into FileUtil.getImageFilesDir.
 */
package canon.sdk.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import jp.co.fenrovex.bsd.iphone.cp.App;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import standin.CameraApp;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePluginTest {

    /**
     * The whole bitmap is filled with one grey so decoded sizes and pixels are predictable. The
     * quality of 100 has no effect for PNG, which is lossless.
     */
    private static File image(App app, String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(90, 90, 90));
        File file = new File(app.activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    /**
     * The path and `more` are concatenated into the JSON text, so `more` must be empty or begin
     * with a comma. The reply must succeed before its message is parsed.
     */
    private static JSONObject createImage(App app, File file, String more) throws Exception {
        App.Reply reply = app.call("RenderingPlugin", "createImage", "[{\"path\":\"" + file + "\"" + more + "}]");
        assertTrue(reply.toString(), reply.ok());
        return new JSONObject(reply.message);
    }

    @Test
    public void createImageImportsJpegAndPng() throws Exception {
        App app = App.start();
        File dir = FileUtil.getImageFilesDir(app.activity);
        // A JPEG gets a raw copy for image processing; the budget of 2000 pixels shrinks 100 x 80 to 50 x 40.
        JSONObject jpeg = createImage(app, image(app, "a.jpg", 100, 80, Bitmap.CompressFormat.JPEG), ",\"selection\":2000");
        String id = jpeg.getString("identifier");
        // The budget of 2000 pixels is a quarter of 100 × 80 = 8000, so each side is halved to
        // give 50 × 40 = 2000.
        assertEquals(50, jpeg.getInt("width"));
        assertEquals(40, jpeg.getInt("height"));
        assertTrue(jpeg.getString("thumbnail").startsWith("data:image/jpeg;base64,"));
        // The raw file is 8 bytes more than the pixels at 3 bytes each: 8 + 50 × 40 × 3 = 6008.
        assertEquals(8 + 50 * 40 * 3, new File(dir, id + "_orig.tmp").length());
        // A PNG is kept as it is.
        JSONObject png = createImage(app, image(app, "b.png", 100, 80, Bitmap.CompressFormat.PNG), ",\"thumbnailSize\":20");
        String asis = png.getString("identifier");
        // The asis_ prefix marks an import whose original is the untouched PNG, still 100 pixels
        // wide.
        assertTrue(asis.startsWith("asis_"));
        assertEquals(100, BitmapFactory.decodeFile(new File(dir, asis + "_orig.png").getPath()).getWidth());
        Bitmap thumbnail = BitmapFactory.decodeFile(new File(dir, asis + "_thubmnail.png").getPath());
        // thumbnailSize 20 lands on the shorter side, the height, and the width follows at the
        // same ratio: 100 × 20 / 80 = 25.
        assertEquals(25, thumbnail.getWidth());
        assertEquals(20, thumbnail.getHeight());
        // Sizes are saved per identifier under keys of the form identifier.width and
        // identifier.height. So the JPEG shows its shrunk width of 50 and the PNG its full height
        // of 80.
        String params = new String(Files.readAllBytes(new File(dir, "params.xml").toPath()));
        assertTrue(params.contains("\"" + id + ".width\">50<") && params.contains("\"" + asis + ".height\">80<"));
    }

    @Test
    public void createImageRefusesTooSmallImages() throws Exception {
        App app = App.start();
        // A 20 × 40 PNG is below the minimum size, so createImage answers FAILED, code 1000,
        // naming the CIB::IMAGESIZE_MIN check.
        App.Reply reply = app.call("RenderingPlugin", "createImage", "[{\"path\":\"" + image(app, "s.png", 20, 40, Bitmap.CompressFormat.PNG) + "\"}]");
        assertEquals("{\"code\":1000,\"name\":\"FAILED\",\"message\":\"createImageToPNG : out of range(CIB::IMAGESIZE_MIN) error\"}",
                reply.message);
    }

    @Test
    public void anInterruptedImportGivesBackNoPermit() throws Exception {
        App app = App.start();
        PrintImage jpeg = new PrintImage(image(app, "i.jpg", 100, 80, Bitmap.CompressFormat.JPEG), app.activity);
        PrintImage png = new PrintImage(image(app, "i.png", 100, 80, Bitmap.CompressFormat.PNG), app.activity);
        // Setting the interrupt flag first makes the import throw InterruptedException. It is set
        // again before the second call because a method that throws InterruptedException clears
        // the flag.
        Thread.currentThread().interrupt();
        assertThrows(InterruptedException.class, () -> jpeg.shrinkAndSaveAsRaw(0));
        Thread.currentThread().interrupt();
        assertThrows(InterruptedException.class, () -> png.createImageToPNG(0, 200, app.activity));
        // Still one decode at a time.
        assertEquals(1, PrintImage.semaphoe.availablePermits());
    }

    @Test
    public void takePictureAnswersACopyOfThePicture() throws Exception {
        App app = App.start();
        // Installs CameraApp so the capture request that takePicture makes is answered inside the
        // test.
        CameraApp.install(app.activity);
        App.Reply reply = app.call("RenderingPlugin", "takePicture", "[50,1,1,0,0,0,0,false,false,false]");
        assertTrue(reply.toString(), reply.ok());
        // The reply is a file URI whose path must lie in the image files directory. This shows the
        // plugin answers its own copy of the picture.
        File copy = new File(Uri.parse(reply.message).getPath());
        assertEquals(FileUtil.getImageFilesDir(app.activity), copy.getParentFile());
        Bitmap picture = BitmapFactory.decodeFile(copy.getPath());
        assertEquals(CameraApp.WIDTH, picture.getWidth());
        // Red near the top-left and blue lower down show that the pixels came through, not just
        // the width.
        assertTrue(Color.red(picture.getPixel(5, 5)) > 200 && Color.blue(picture.getPixel(5, 40)) > 200);
    }

    @Test
    public void parametersAreSetReadBackAndReset() throws Exception {
        App app = App.start();
        // init runs first so the parameter store starts from its defaults.
        assertTrue(app.call("RenderingPlugin", "init", "[]").ok());
        String[] names = {"AutoImageFix", "AutoRedeyeRemoval", "ArtFilter"};
        for (int i = 0; i < names.length; i++) {
            // Each filter gets a different level, 10, 11 and 12, so a read-back from the wrong
            // filter would not match.
            assertTrue(app.call("RenderingPlugin", "set" + names[i] + "Param", "[{\"level\":" + (10 + i) + "}]").ok());
            assertEquals("{\"level\":" + (10 + i) + "}", app.call("RenderingPlugin", "get" + names[i] + "Param", "[]").message);
        }
        // These calls pin the edges of the accepted levels: 0 passes, while 101 and -1 are refused
        // with code 3004.
        assertTrue(app.call("RenderingPlugin", "setSepiaTransParam", "[{\"level\":0}]").ok());
        assertEquals("{\"code\":3004,\"message\":\"SET_PARAMETER_ERROR_MESSAGE\"}",
                app.call("RenderingPlugin", "setSepiaTransParam", "[{\"level\":101}]").message);
        assertEquals("{\"code\":3004,\"message\":\"SET_PARAMETER_ERROR_MESSAGE\"}",
                app.call("RenderingPlugin", "setArtFilterParam", "[{\"level\":-1}]").message);
        // An object without level fails with JSON_ERROR, code 3003. The read that follows shows
        // the refused calls left the redeye level at 11.
        assertEquals("{\"code\":3003,\"message\":\"JSON_ERROR\"}", app.call("RenderingPlugin", "setAutoImageFixParam", "[{}]").message);
        assertEquals("{\"level\":11}", app.call("RenderingPlugin", "getAutoRedeyeRemovalParam", "[]").message);
        // A second init resets the levels, so redeye goes back to 50.
        assertTrue(app.call("RenderingPlugin", "init", "[]").ok());
        assertEquals("{\"level\":50}", app.call("RenderingPlugin", "getAutoRedeyeRemovalParam", "[]").message);
    }

    @Test
    public void execAppliesEachFilter() throws Exception {
        App app = App.start();
        // Four quarters: a red eye, a bluish and a grey one, and a greenish one; kept exact in a BMP.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        int[] colors = {Color.rgb(120, 60, 60), Color.rgb(60, 60, 120), Color.rgb(90, 90, 90), Color.rgb(100, 110, 100)};
        for (int i = 0; i < 4; i++) {
            for (int p = 0; p < 32 * 32; p++) {
                // Quarter i covers columns from (i % 2) × 32 and rows from (i / 2) × 32. So
                // quarter 1, the bluish one, is top-right, and pixel 40,5 lies in it.
                bitmap.setPixel(i % 2 * 32 + p % 32, i / 2 * 32 + p / 32, colors[i]);
            }
        }
        File bmp = new File(app.activity.getCacheDir(), "q.bmp");
        Bmp.saveBitmap(bitmap, bmp.getPath());
        String id = createImage(app, bmp, "").getString("identifier");
        for (String name : new String[] {"AutoImageFix", "AutoRedeyeRemoval", "SepiaTrans", "ArtFilter"}) {
            // Art filter is set to 90 and the others to 100 before any exec, and each exec below
            // uses these levels.
            app.call("RenderingPlugin", "set" + name + "Param", "[{\"level\":" + (name.startsWith("Art") ? 90 : 100) + "}]");
        }
        // Levels stretched: the reddest red and the least red reach 255 and 0.
        Bitmap fixed = exec(app, id, "autoImageFix");
        // At full strength the red quarter's 120,60,60 becomes pure red, and the bluish quarter
        // becomes pure blue.
        assertEquals(Color.rgb(255, 0, 0), fixed.getPixel(5, 5));
        assertEquals(Color.rgb(0, 0, 255), fixed.getPixel(40, 5));
        // Red eyes lose their red; other colours stay.
        Bitmap redeye = exec(app, id, "autoRedeyeRemoval");
        // 120,60,60 goes to 60,60,60, so red drops to the other channels' value, while the
        // greenish 100,110,100 is unchanged.
        assertEquals(Color.rgb(60, 60, 60), redeye.getPixel(5, 5));
        assertEquals(colors[3], redeye.getPixel(40, 40));
        // Sepia: grey turns brown.
        assertEquals(Color.rgb(122, 108, 84), exec(app, id, "sepiaTrans").getPixel(5, 40));
        // Art filter at 90: five tones a channel (0, 64, 128, 191, 255).
        assertEquals(Color.rgb(64, 64, 128), exec(app, id, "artFilter").getPixel(40, 5));

        // An unknown filter name and an unknown identifier both fail with EXEC_ERROR, code 3001;
        // the second fails even with an empty filter list.
        assertEquals("{\"code\":3001,\"message\":\"EXEC_ERROR\"}",
                app.call("RenderingPlugin", "exec", "[{\"identifier\":\"" + id + "\",\"filters\":[\"blur\"]}]").message);
        assertEquals("{\"code\":3001,\"message\":\"EXEC_ERROR\"}",
                app.call("RenderingPlugin", "exec", "[{\"identifier\":\"none\",\"filters\":[]}]").message);
    }

    /**
     * Runs one filter on the imported image; the reply message is the path of the result file,
     * which is decoded to a Bitmap.
     */
    private static Bitmap exec(App app, String id, String filter) {
        App.Reply reply = app.call("RenderingPlugin", "exec", "[{\"identifier\":\"" + id + "\",\"filters\":[\"" + filter + "\"]}]");
        assertTrue(reply.toString(), reply.ok());
        return BitmapFactory.decodeFile(reply.message);
    }
}
