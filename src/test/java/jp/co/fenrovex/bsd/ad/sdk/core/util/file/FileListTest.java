/*
 * Robolectric tests of FileList, which builds a file list either from the media store through a
 * ContentResolver or, on Android 9 and earlier, by walking a root directory. A Media provider
 * registered under the MediaStore authority serves fixed rows, so the query results are known.
 * FileList is configured with chained setters and filled by make(), and the tests check make's
 * return code and the per-index accessors. They cover the time window and ordering, cancellation,
 * parameter errors and the directory walk, whose SDK level is set by overwriting
 * Build.VERSION.SDK_INT.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileListTest {

    /** The device's media store: rows of _id, _data, date_modified (s), _display_name, mime_type. */
    public static class Media extends ContentProvider {
        /**
         * Static, so that setUp can fill it before Robolectric creates the provider instance that
         * reads it. FileUtilTest calls setUp as well.
         */
        static final List<Object[]> ROWS = new ArrayList<>();

        static void setUp(Object[]... rows) {
            ROWS.clear();
            for (Object[] row : rows) {
                ROWS.add(row);
            }
            Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data", "date_modified", "_display_name", "mime_type"});
            for (Object[] row : ROWS) {
                // The images collection URI returns every row, and any other URI returns the row
                // whose _id matches its last path segment. Projection, selection and order are
                // ignored, so any filtering and sorting seen in the results comes from FileList.
                if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) || uri.getLastPathSegment().equals(row[0].toString())) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Prefix of an item URI in the images collection, with the _id appended.
     */
    private static final String IMAGES = "content://media/external/images/media/";

    @Test
    public void listsMediaStoreImagesInTheTimeWindow() throws Exception {
        // Row 3 is a PDF, which the image list type drops; row 4 lies past the max time; row 5 has
        // an empty display name.
        Media.setUp(
                new Object[] {1, "/sdcard/DCIM/new.png", 3000, "new.png", "image/png"},
                new Object[] {2, "/sdcard/DCIM/old.jpg", 1000, "old.jpg", "image/jpeg"},
                new Object[] {3, "/sdcard/Download/a.pdf", 2000, "a.pdf", "application/pdf"},
                new Object[] {4, "/sdcard/DCIM/late.jpg", 9000, "late.jpg", "image/jpeg"},
                new Object[] {5, "/sdcard/DCIM/noname.jpg", 2000, "", "image/jpeg"});
        // date_modified is in seconds, while the bounds are in milliseconds. 1000_000 to 5000_000
        // ms is 1000 to 5000 s, so row 2 at 1000 s is kept (the lower bound counts) and row 4 at
        // 9000 s is not.
        FileList list = new FileList().setContentResolver(RuntimeEnvironment.getApplication().getContentResolver())
                .setListType(FileList.FILE_TYEP_IMG).setMinTime(1000_000L).setMaxTime(5000_000L);

        assertEquals(FileList.OK, list.make());
        // The three entries are ordered oldest first: old.jpg (1000 s), noname.jpg (2000 s),
        // new.png (3000 s).
        assertEquals(3, list.getTotal());
        assertEquals("old.jpg", list.getFileName(0));
        // With an empty display name, the name comes from the last segment of _data.
        assertEquals("noname.jpg", list.getFileName(1));
        assertEquals("new.png", list.getFileName(2));
        // Item URIs are built from _id, and old.jpg is row 2.
        assertEquals(Uri.parse(IMAGES + 2), list.getUri(0));
        assertEquals(Uri.parse(IMAGES + 1), list.getUriList().get(2));
        // The 3000 s from the row comes back as 3000_000 ms.
        assertEquals(3000_000L, list.getLastModified(2));
        assertEquals("image/png", list.getMime(2));
        list.setIsSelect(1, true);
        assertTrue(list.getIsSelect(1));
        assertFalse(list.getIsSelect(0));

        // cancel() makes only the next make() return CANCEL. The call after it runs normally and
        // rebuilds the same three entries.
        list.cancel();
        assertEquals(FileList.CANCEL, list.make());
        assertEquals(FileList.OK, list.make());
        assertEquals(3, list.getTotal());
    }

    @Test
    public void badParametersGiveTheErrorCode() throws Exception {
        // A missing content resolver is a parameter error, and so is the document type without a
        // root path.
        assertEquals(FileList.ERROR_PARAM, new FileList().setListType(FileList.FILE_TYEP_IMG).make());
        assertEquals(FileList.ERROR_PARAM, new FileList().setContentResolver(RuntimeEnvironment.getApplication().getContentResolver())
                .setListType(FileList.FILE_TYEP_DOC).make());
        try {
            // The default test SDK level is above Android 9, so setRootPath is expected to throw.
            new FileList().setRootPath("/sdcard");
            throw new AssertionError("root paths are for Android 9 and earlier");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void beforeAndroid10ListsDocumentsUnderTheRootPath() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "root");
        // Only a.xls, b.pdf and sub/c.doc should count. photo.jpg and notes.txt are not document
        // types, .hidden is a dot folder, and private holds a .nomedia file.
        for (String name : new String[] {"b.pdf", "a.xls", "photo.jpg", "notes.txt", "sub/c.doc", ".hidden/d.pdf", "private/e.pdf", "private/.nomedia"}) {
            File f = new File(root, name);
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
        int sdk = Build.VERSION.SDK_INT;
        // Runs as Android 9 so that FileList walks the directory; the finally block puts the real
        // level back for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            FileList list = new FileList().setContentResolver(RuntimeEnvironment.getApplication().getContentResolver())
                    .setListType(FileList.FILE_TYEP_DOC).setRootPath(root.getPath());
            assertEquals(FileList.OK, list.make());
            assertEquals(3, list.getTotal());
            // The names come in name order, and c.doc is found in a subfolder.
            assertEquals("a.xls", list.getFileName(0));
            assertEquals("b.pdf", list.getFileName(1));
            assertEquals("c.doc", list.getFileName(2));
            // The URI is expected to be a file URI built from the canonical path.
            assertEquals(Uri.fromFile(new File(root, "b.pdf").getCanonicalFile()), list.getUri(1));
            assertEquals("application/pdf", list.getMime(1));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
