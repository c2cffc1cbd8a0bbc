package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * The printer data that the companion print app shares with this app: one row with the columns
 * "data" (the printer record) and "parms" (its format), which DeliveryPrinterInfo decodes.
 */
public class IjPrinterCapabilityData {

    /** Where the companion print app (jp.co.fenrovex.bsd.ad.pixmaprint) shares its printer. */
    public static final Uri SHARED_PRINTER_URI =
            Uri.parse("content://jp.co.fenrovex.bsd.ad.pixmaprint.sharedprinter/printer");

    public String data;
    public String parms;

    /**
     * Reads the printer data shared by the companion print app.
     * @param context a context
     * @return the data, or null when the app is absent or shares no printer
     */
    public static IjPrinterCapabilityData loadDataFrom(Context context) {
        Cursor cursor = context.getContentResolver().query(SHARED_PRINTER_URI, null, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            IjPrinterCapabilityData data = new IjPrinterCapabilityData();
            data.data = cursor.getString(cursor.getColumnIndexOrThrow("data"));
            data.parms = cursor.getString(cursor.getColumnIndexOrThrow("parms"));
            return data;
        } finally {
            cursor.close();
        }
    }
}
