/*
 * Stand-in for the companion print app (jp.co.fenrovex.bsd.ad.pixmaprint), which these machines
 * lack: the content provider through which it shares its printer with this app. It answers one
 * row, the columns "data" and "parms", in the plain format of shared-printer.md beside it, or no
 * row while nothing is shared. Register it with the authority of
 * IjPrinterCapabilityData.SHARED_PRINTER_URI (under Robolectric: Robolectric.setupContentProvider).
 */
package jp.co.fenrovex.bsd.ad.pixmaprint;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

public class SharedPrinterProvider extends ContentProvider {

    private static volatile String sRecord;

    /**
     * Shares a printer, as the companion app does when its user registers one.
     * @param printer the record's keys and values (shared-printer.md), or null to share none
     */
    public static void share(Properties printer) {
        if (printer == null) {
            sRecord = null;
            return;
        }
        StringWriter out = new StringWriter();
        try {
            printer.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        sRecord = out.toString();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"data", "parms"});
        String record = sRecord;
        if (record != null) {
            cursor.addRow(new Object[] {record, "plain"});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
