package jp.co.fenrovex.bsd.ad.sdk.core.util.file;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/**
 * File names, extensions and the thumbnail store under FileDefine.THUMB_DIR.
 */
public class HandlingFile {

    /**
     * The display name of a content URI, else the URI's last segment.
     *
     * @return the file name, or null if it can't be told
     */
    public static String getFileName(ContentResolver cr, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = cr.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    if (name != null && !name.isEmpty()) {
                        return name;
                    }
                }
            } catch (Exception e) {
                Mes.e(e.toString());
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * The extension of a file name or path, e.g. "/a/b.JPG" gives ".JPG".
     *
     * @return the dot and what follows it, or null if the name has none
     */
    public static String getExtension(String name) {
        if (name == null) {
            return null;
        }
        String last = name.substring(name.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        return dot < 0 ? null : last.substring(dot);
    }

    /**
     * The thumbnail already made for a file.
     *
     * @return its URI, or null if there is none
     */
    public static Uri searchThumbFile(String name, long lastModified) {
        if (name == null || FileDefine.THUMB_DIR == null || FileDefine.THUMB_DIR.isEmpty()) {
            return null;
        }
        File thumb = new File(FileDefine.THUMB_DIR, thumbName(name, lastModified));
        return thumb.isFile() ? Uri.fromFile(thumb) : null;
    }

    /**
     * Where a new thumbnail for a file is written.
     *
     * @return its URI, or null if the thumbnail folder can't be made
     */
    public static Uri makeThumbUri(String name, long lastModified) {
        if (name == null) {
            return null;
        }
        File dir = HandlingDir.mkdir(FileDefine.THUMB_DIR, true);
        if (dir == null) {
            return null;
        }
        return Uri.fromFile(new File(dir, thumbName(name, lastModified)));
    }

    /** A changed file gets a new thumbnail, since its time is part of the name. */
    private static String thumbName(String name, long lastModified) {
        return name + "_" + lastModified + ".jpg";
    }
}
