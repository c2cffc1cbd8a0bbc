/*
 * Checks the RenderingPlugin's SVG rendering and saved-SVG actions under Robolectric, with native
 * graphics and the WebViewEngine shadow. The tests cover output size, colour and orientation for
 * JPEG and BMP, and rendering under a locale with other digits. They also cover cancelling a
 * running job, parameter errors, the split of a print into bands, and the save, list, load and
 * delete of SVGs. The last test checks the RAM size report. Rendering goes through App.exec and
 * App.await with a long timeout, while the quick actions use App.call.
 */
package canon.sdk.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import jp.co.fenrovex.bsd.iphone.cp.App;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import standin.WebViewEngine;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderingPluginTest {

    /** 2100 x 60: a red rect on the left, a blue circle in the last 100 pixels. */
    private static final String WIDE = "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 2100 60'>"
            + "<rect x='0' y='0' width='1000' height='60' fill='#ff0000'/><circle cx='2050' cy='30' r='25' fill='#0000ff'/></svg>";

    /** 30 x 1050: a red rect on the top, a green circle at the bottom. */
    private static final String TALL = "<svg xmlns='http://www.w3.org/2000/svg' width='30' height='1050'>"
            + "<rect x='0' y='0' width='30' height='500' fill='#ff0000'/><circle cx='15' cy='1025' r='10' fill='#00ff00'/></svg>";

    /**
     * Builds one job whose paper and original paper are both 2100 × 60 with scaleType 0, so only
     * the SVG, rotateType and format vary between tests.
     */
    private static String job(String svg, int rotateType, String format) throws Exception {
        return new JSONArray().put(new JSONObject().put("svgID", "job").put("svgString", svg)
                .put("paperWidth", 2100).put("paperHeight", 60).put("orgPaperWidth", 2100).put("orgPaperHeight", 60)
                .put("scaleType", 0).put("rotateType", rotateType).put("format", format)).toString();
    }

    /**
     * Waits up to 60 s for the job's reply, whose message is the path of the rendered file.
     */
    private static Bitmap render(App app, String args) {
        App.Reply reply = app.await(app.exec("RenderingPlugin", "rendering", args), 60000);
        assertTrue(reply.toString(), reply.ok());
        return BitmapFactory.decodeFile(reply.message);
    }

    /**
     * Compares the blue, green and red bytes (shifts 0, 8 and 16), each within 24, because JPEG
     * output is lossy; alpha is not compared.
     */
    private static void assertColor(int expected, int actual) {
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(Integer.toHexString(actual), expected >> shift & 0xff, actual >> shift & 0xff, 24);
        }
    }

    @Test
    public void rendersToJpegInBands() throws Exception {
        // Red at 500 and blue at 2050 check both ends of the page; the circle's centre lies in the
        // last 100 columns.
        Bitmap out = render(App.start(), job(WIDE, 0, "jpeg"));
        assertEquals(2100, out.getWidth());
        assertEquals(60, out.getHeight());
        assertColor(Color.RED, out.getPixel(500, 30));
        assertColor(Color.WHITE, out.getPixel(1500, 30));
        assertColor(Color.BLUE, out.getPixel(2050, 30));
        // 2095,5 is 45 across and 25 down from the circle's centre, a distance of about 51,
        // outside its radius of 25, so it stays white.
        assertColor(Color.WHITE, out.getPixel(2095, 5));
    }

    @Test
    public void rendersToBmpTurnedAndScaled() throws Exception {
        // A quarter turn clockwise puts the top on the right; 30 x 1050 fits 60 x 2100 at twice its size.
        Bitmap out = render(App.start(), job(TALL, 1, "bmp"));
        // BMP is written without loss, so the colours below are compared exactly.
        assertEquals(2100, out.getWidth());
        assertEquals(60, out.getHeight());
        // After the turn, SVG row y lands near column 2 × (1049 − y). Red rows 0 to 500 therefore
        // cover about columns 1098 to 2098, so 1105 is inside and 1095 is outside.
        assertEquals(Color.RED, out.getPixel(1105, 2));
        assertEquals(Color.RED, out.getPixel(2099, 59));
        assertEquals(Color.WHITE, out.getPixel(1095, 30));
        // The green centre at x 15, y 1025 lands near column 50, row 30. Row 5 maps back to x 2.5,
        // which is 12.5 from the centre and outside the radius of 10, so it is white.
        assertEquals(Color.GREEN, out.getPixel(50, 30));
        assertEquals(Color.WHITE, out.getPixel(50, 5));
    }

    /**
     * The ar-rEG qualifier selects a locale that formats numbers with Arabic-Indic digits by
     * default; the blue circle near the right end must still be drawn.
     */
    @Test
    @Config(qualifiers = "ar-rEG")
    public void rendersUnderALocaleWithOtherDigits() throws Exception {
        // The script that moves to the second band writes its numbers in ASCII digits.
        assertColor(Color.BLUE, render(App.start(), job(WIDE, 0, "jpeg")).getPixel(2050, 30));
    }

    @Test
    public void cancelRenderingFailsTheRunningJob() throws Exception {
        App app = App.start();
        String id = app.exec("RenderingPlugin", "rendering", job(WIDE, 0, "jpeg"));
        Thread.sleep(500); // the job is set up; its page waits for the main looper
        // cancelRendering itself succeeds, while the running job's own reply fails with "Rendering
        // cancelled."
        assertTrue(app.call("RenderingPlugin", "cancelRendering", "[]").ok());
        App.Reply reply = app.await(id, 30000);
        assertFalse(reply.ok());
        assertEquals("Rendering cancelled.", reply.message);
        // A new render afterwards still succeeds, so the cancel leaves the plugin able to take the
        // next job.
        assertTrue(render(app, job(WIDE, 0, "jpeg")) != null);
    }

    @Test
    public void badParametersFail() throws Exception {
        App app = App.start();
        // An unknown format is refused as FAILED, code 1000. A rotateType of 4 and an SVG without
        // any size fail with plain messages.
        App.Reply format = app.call("RenderingPlugin", "rendering", job(WIDE, 0, "png"));
        assertEquals("{\"code\":1000,\"name\":\"FAILED\",\"message\":\"Unknown format: png\"}", format.message);
        App.Reply rotate = app.call("RenderingPlugin", "rendering", job(WIDE, 4, "jpeg"));
        assertEquals("scaleType or rotateType out of range", rotate.message);
        App.Reply noSize = app.call("RenderingPlugin", "rendering", job("<svg xmlns='http://www.w3.org/2000/svg'/>", 0, "jpeg"));
        assertEquals("SVG has no size", noSize.message);
        // An object without svgID, svgString and the sizes fails while its JSON is read, and the
        // error names JSONException.
        App.Reply missing = app.call("RenderingPlugin", "rendering", "[{\"format\":\"bmp\"}]");
        assertEquals("JSONException", new JSONObject(missing.message).getString("name"));
    }

    @Test
    public void bandsCoverThePrintSize() throws Exception {
        App app = App.start();
        SVG.setRenderingParams(1e9f, Float.MAX_VALUE, 2000, 50);
        // A texture of 104 gives bands of 100 beside the 4 pixels of the parity line.
        BandSVG[] bands = SVG.process("b", WIDE, 0, 0, 250, 130, 1e9f, 104, app.activity);
        // 250 × 130 in bands of 100 gives three columns (100, 100, 50) by two rows (100, 30): six
        // bands in row order. Each band keeps the full 100 × 100 frame, with the used part in
        // actualWidth and actualHeight.
        assertEquals(6, bands.length);
        int[][] expected = {{0, 0, 100, 100}, {100, 0, 100, 100}, {200, 0, 50, 100},
                {0, 100, 100, 30}, {100, 100, 100, 30}, {200, 100, 50, 30}};
        for (int i = 0; i < 6; i++) {
            Rect f = bands[i].frame;
            // The frame's fields are joined into one string so a failing band shows all six values
            // in one message.
            assertEquals(f.toString(), "" + expected[i][0] + expected[i][1] + expected[i][2] + expected[i][3] + 100 + 100,
                    "" + f.x + f.y + f.actualWidth + f.actualHeight + f.width + f.height);
        }
        // The print size keeps the paper's shape within the pixels the RAM allows.
        float[] size = SVG.getPrintSize(20000, 10000, 1024f * 1024 * 1024, 2048);
        // For the 2:1 paper of 20000 × 10000, the size must stay 2:1 with an area just under
        // 8.388608E07, near 12953 × 6476.
        assertTrue(size[0] * size[1] <= 8.388608E07F && size[0] * size[1] > 8.3E07F);
        assertEquals(2f, size[0] / size[1], 0.001f);
    }

    @Test
    public void savedSvgsAreStoredListedLoadedAndDeleted() throws Exception {
        App app = App.start();
        File thumbnail = new File(app.activity.getCacheDir(), "t.jpg");
        // The thumbnail is never decoded here, so three bytes are enough; loadSVG must return a
        // copy at another path.
        Files.write(thumbnail.toPath(), new byte[] {1, 2, 3});
        // The SVGs are saved as c, a, b, yet the list puts b at offset 1, which save order would
        // not.
        for (String name : new String[] {"c", "a", "b"}) {
            JSONObject svg = new JSONObject().put("content", "<svg/>").put("name", name).put("metaData", "{\"n\":\"" + name + "\"}")
                    .put("imageIdList", new JSONArray().put("id-" + name)).put("thumbnailPath", thumbnail.getPath());
            assertEquals("1", app.call("RenderingPlugin", "saveSVG", new JSONArray().put(svg).toString()).message);
        }
        // A name containing ../ is refused with 0 and is not stored; the total below is still 3.
        assertEquals("0", app.call("RenderingPlugin", "saveSVG",
                "[{\"content\":\"\",\"name\":\"../x\",\"metaData\":\"\",\"imageIdList\":[],\"thumbnailPath\":\"\"}]").message);

        JSONObject page = new JSONObject(app.call("RenderingPlugin", "getSavedSVGList", "[{\"offset\":1,\"count\":1}]").message);
        assertEquals(3, page.getInt("total"));
        assertEquals(1, page.getJSONArray("list").length());
        assertEquals("b", page.getJSONArray("list").getJSONObject(0).getString("name"));
        // Offset 2 with count 5 returns only the one entry left out of 3.
        assertEquals(1, new JSONObject(app.call("RenderingPlugin", "getSavedSVGList", "[{\"offset\":2,\"count\":5}]").message)
                .getJSONArray("list").length());

        JSONObject loaded = new JSONObject(app.call("RenderingPlugin", "loadSVG", "[{\"name\":\"a\"}]").message);
        assertEquals("<svg/>", loaded.getString("content"));
        assertEquals("{\"n\":\"a\"}", loaded.getString("metaData"));
        assertEquals("id-a", loaded.getJSONArray("imageIdList").getString(0));
        File copy = new File(loaded.getString("thumbnailPath"));
        assertTrue(copy.isFile() && !copy.equals(thumbnail));

        // Deleting a saved SVG also removes its thumbnail copy.
        assertEquals("1", app.call("RenderingPlugin", "deleteSavedSVG", "[{\"name\":\"a\"}]").message);
        assertFalse(copy.exists());
        App.Reply load = app.call("RenderingPlugin", "loadSVG", "[{\"name\":\"a\"}]");
        // The error text after the callback id and a space is ERROR(9) with its message, the same
        // for load and for delete of a missing name.
        assertEquals("ERROR(9) svg doesn't exist", load.toString().substring(load.callbackId.length() + 1));
        App.Reply delete = app.call("RenderingPlugin", "deleteSavedSVG", "[{\"name\":\"a\"}]");
        assertEquals("ERROR(9) svg doesn't exist", delete.toString().substring(delete.callbackId.length() + 1));
    }

    @Test
    public void getRAMSizeAnswersTheDevicesRam() throws Exception {
        App app = App.start();
        // The first line of /proc/meminfo is MemTotal in kB. The expected answer is that value in
        // bytes, capped at Integer.MAX_VALUE, so 2 GiB or more of RAM answers 2147483647.
        long kb = Long.parseLong(Files.readAllLines(new File("/proc/meminfo").toPath()).get(0).replaceAll("[^0-9]", ""));
        assertEquals("" + Math.min(kb * 1024, Integer.MAX_VALUE), app.call("RenderingPlugin", "getRAMSize", "[]").message);
    }
}
