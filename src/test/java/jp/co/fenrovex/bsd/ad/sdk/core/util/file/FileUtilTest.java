/*
 * Robolectric tests of FileUtil's static helpers. They cover init_mkdir, which creates the app's
 * working folders and fills FileDefine's static path fields; the lookups between MIME types,
 * extensions and format codes; the printability checks by MIME, file name and URI; and generated
 * file names. init_mkdir runs at the default SDK level and again with Build.VERSION.SDK_INT set to
 * Android 9, where it also makes public scan folders. The URI checks reuse FileListTest.Media, so
 * that a content URI resolves to a known row.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Test
    public void initMakesTheAppFoldersEvenBeforeTheDefinitions() {
        Context context = RuntimeEnvironment.getApplication();
        File app = context.getExternalFilesDir(null);
        // A thumb folder is left at the app root beforehand, and init_mkdir is expected to remove
        // it.
        new File(app, "thumb/old.jpg").getParentFile().mkdirs();
        // Nulling the FileDefine paths checks that init_mkdir sets them itself instead of needing
        // them set first.
        FileDefine.APP_DIR = FileDefine.THUMB_DIR = FileDefine.WORK_DIR = null;
        FileDefine.TEMP_PATH_DIR = FileDefine.CONTENTS_THUMB_DIR = null;

        assertTrue(FileUtil.init_mkdir(context));
        // Each working folder gets a .nomedia file, and so does the app folder itself.
        for (String dir : new String[] {"ij/thumb", "ij/work", "ij/temp", "contents_thumb"}) {
            assertTrue(dir, new File(app, dir + "/.nomedia").isFile());
        }
        assertEquals(app + "/ij/thumb", FileDefine.THUMB_DIR);
        assertTrue(new File(app, ".nomedia").isFile());
        assertFalse(new File(app, "thumb").exists());
        assertTrue(FileDefine.ALM_LOG_FILEPATH.endsWith("/app_alm/alm.xml"));
        // At the default level the public scanned-image folder is not created.
        assertFalse(new File(FileDefine.SCANNED_IMG_DIR).exists());

        // Before Android 10 the public scan folders are made too, seen by the media scanner.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertTrue(FileUtil.init_mkdir(context));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(new File(FileDefine.SCANNED_PDF_DIR).isDirectory());
        // Unlike the app's folders, the scanned-image folder must have no .nomedia file.
        assertFalse(new File(FileDefine.SCANNED_IMG_DIR, ".nomedia").exists());
    }

    @Test
    public void looksUpMimesExtensionsAndFormats() {
        // getMime takes an extension with its dot, in any case; without the dot it returns null.
        assertEquals("image/jpeg", FileUtil.getMime(".JPG"));
        assertNull(FileUtil.getMime("jpg"));
        // The wildcard image MIME maps to .jpg.
        assertEquals(".jpg", FileUtil.getExtension("image/*"));
        assertEquals(".pdf", FileUtil.getExtension("application/pdf"));
        assertNull(FileUtil.getExtension("text/plain"));
        // Format codes: 0 for JPEG, -1 for an empty MIME, and -2 for a MIME with no format.
        assertEquals(0, FileUtil.getFormatByExtension("JPEG"));
        assertEquals(-1, FileUtil.getFormatByMime(""));
        assertEquals(-2, FileUtil.getFormatByMime("text/plain"));
        assertTrue(FileUtil.getImgMimeAvailability().contains("image/png"));
        assertTrue(FileUtil.getDocMimeAvailability().contains("application/pdf"));
        assertFalse(FileUtil.getDocMimeAvailability().contains("image/jpeg"));
    }

    @Test
    public void tellsPrintableImagesAndDocuments() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(FileUtil.FORMAT_AVAILABLE, FileUtil.getImageFormatAvailabilityByMime("image/*"));
        assertEquals(FileUtil.FORMAT_UNAVAILABLE, FileUtil.getImageFormatAvailabilityByMime("application/pdf"));
        assertEquals(FileUtil.FORMAT_UNKNOWN_AVAILABILITY, FileUtil.getImageFormatAvailabilityByMime(null));
        // The dot in the folder name a.b is ignored and HEIC decides; a name with no extension
        // gives an unknown result.
        assertEquals(FileUtil.FORMAT_AVAILABLE, FileUtil.getImageFormatAvailabilityByFilename("/DCIM/a.b/IMG.HEIC"));
        assertEquals(FileUtil.FORMAT_UNKNOWN_AVAILABILITY, FileUtil.getImageFormatAvailabilityByFilename("/DCIM/a.b/IMG"));
        assertEquals(FileUtil.FORMAT_AVAILABLE, FileUtil.getDocFormatAvailabilityByMime("application/vnd.ms-excel"));
        assertEquals(FileUtil.FORMAT_UNAVAILABLE, FileUtil.getDocFormatAvailabilityByFilename("notes.txt"));

        // Row 7's _data has no extension, so the PDF verdict must come from the provider's display
        // name or MIME type.
        FileListTest.Media.setUp(new Object[] {7, "/sdcard/Download/x", 1, "report.pdf", "application/pdf"});
        Uri doc = Uri.parse("content://media/external/images/media/7");
        assertEquals(FileUtil.FORMAT_AVAILABLE, FileUtil.getDocFormatAvailabilityByUri(context, doc));
        // The same PDF URI is unavailable as an image.
        assertEquals(FileUtil.FORMAT_UNAVAILABLE, FileUtil.getImageFormatAvailabilityByUri(context.getContentResolver(), doc));
        assertEquals(FileUtil.FORMAT_AVAILABLE,
                FileUtil.getImageFormatAvailabilityByUri(context.getContentResolver(), Uri.parse("file:///sdcard/p.png")));
    }

    @Test
    public void makesNewFileNames() {
        // Both names are a fixed prefix plus digits; output names end in .jpg and temp names have
        // no extension.
        assertTrue(FileUtil.createImageDataOutputFileName().matches("output_\\d+\\.jpg"));
        assertTrue(FileUtil.createTemporaryFileName().matches("temp_\\d+"));
    }
}
