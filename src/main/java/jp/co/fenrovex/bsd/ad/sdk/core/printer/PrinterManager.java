package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import android.content.Context;
import android.content.SharedPreferences;

import commonprinter.Printer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The integrated management class of Printer.<br>
 */
public class PrinterManager {

    /**
     * The lock is static, so it is shared by all instances, like the cached selection it guards.
     */
    private static final Object LOCK = new Object();

    /**
     * Storage layout: "printer_list" maps each MAC address to a decimal id string. Each printer's
     * data lives in "common_printer" + id, for example "common_printer3". "printer_manager" holds
     * the highest id issued so far and the selected id.
     */
    private static final String PREF_PRINTER_LIST = "printer_list";
    private static final String PREFIX_PREF_COMMON_PRINTER = "common_printer";

    private static final String PREF_PRINTER_MANAGER = "printer_manager";
    private static final String KEY_PRINTER_MANAGER_MAX_ID = "printer_manager_max_id";
    private static final String KEY_PRINTER_MANAGER_SELECTED_ID = "printer_manager_selected_id";

    /**
     * Process-wide cache of the selected printer. It is filled lazily from the stored selected id.
     */
    private static Printer sSelectedPrinter;

    protected Context mContext;

    public PrinterManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }

        mContext = context;
    }

    /* getPrinter */

    /**
     * Returns the printer instance registered with the specified mac address.
     * @param macAddress mac address
     * @return A printer instance. When there is no printer having the mac address,
     * null is returned.
     */
    public Printer getPrinter(String macAddress) {
        if (macAddress == null) {
            throw new IllegalArgumentException("macAddress cannot be null");
        }

        synchronized (LOCK) {
            // load printer id from common preference
            SharedPreferences preferences
                    = mContext.getSharedPreferences(
                            PREF_PRINTER_LIST, Context.MODE_PRIVATE);
            String printerId = preferences.getString(macAddress, null);
            if (printerId == null) {
                return null;
            }

            // load printer data from user preference
            return getPrinterById(printerId);
        }
    }

    public Printer getSelectedPrinter() {
        synchronized (LOCK) {
            if (sSelectedPrinter != null) {
                return sSelectedPrinter;
            }

            SharedPreferences preferences
                    = mContext.getSharedPreferences(
                            PREF_PRINTER_MANAGER, Context.MODE_PRIVATE);
            String printerId = preferences.getString(KEY_PRINTER_MANAGER_SELECTED_ID, null);
            if (printerId == null) {
                return null;
            }

            sSelectedPrinter = getPrinterById(printerId);

            return sSelectedPrinter;
        }
    }

    public int getSelectedPrinterIndex() {
        synchronized (LOCK) {
            List<Printer> list = getAllPrinters();

            // indexOf uses equals, and returns -1 if the cached printer is no longer in the list.
            if (sSelectedPrinter != null) {
                return list.indexOf(sSelectedPrinter);
            }

            SharedPreferences preferences
                    = mContext.getSharedPreferences(
                    PREF_PRINTER_MANAGER, Context.MODE_PRIVATE);
            String printerId = preferences.getString(KEY_PRINTER_MANAGER_SELECTED_ID, null);
            // With no stored selection this returns 0, the newest printer, even when the list is
            // empty.
            if (printerId == null) {
                return 0;
            }

            sSelectedPrinter = getPrinterById(printerId);

            return list.indexOf(sSelectedPrinter);
        }
    }

    private Printer getPrinterById(String printerId) {
        SharedPreferences preferences
                = mContext.getSharedPreferences(
                PREFIX_PREF_COMMON_PRINTER + printerId, Context.MODE_PRIVATE);
        // Category 0, which also means a missing or cleared data file, falls to the default branch
        // and ends in IllegalStateException.
        int category = preferences.getInt("key_device_category", 0);

        Printer printer;
        // device category 1: IJ, 2: ICP, 3: EP
        switch (category) {
            case 1:
                // The IJ sub-category is read from the same per-printer file.
                int ijCategory = IjPrinter.getIjDeviceCategory(preferences);
                printer = IjPrinterFactory.createIjPrinter(ijCategory);
                break;

            case 2:
                printer = IcpPrinterFactory.createIcpPrinter();
                break;

            case 3:
                String ipAddress = preferences.getString("key_ip_address", "");
                String macAddress = preferences.getString("key_mac_address", "");
                String modelName = preferences.getString("key_model_name", "");
                printer = EPPrinterFactory.createEPPrinter(ipAddress, macAddress, modelName);
                break;

            default:
                printer = null;
                break;
        }

        if (printer == null) {
            throw new IllegalStateException("printer cannot be null");
        }

        // Called after construction, so the factory-made instance is filled from the stored data.
        printer.load(preferences);

        return printer;
    }

    public Printer getPrinterByIndex(int index) {
        List<Printer> list = getAllPrinters();
        // An out-of-range index throws IndexOutOfBoundsException.
        return list.get(index);
    }

    public List<Printer> getAllPrinters() {
        synchronized (LOCK) {
            SharedPreferences preferences
                    = mContext.getSharedPreferences(PREF_PRINTER_LIST, Context.MODE_PRIVATE);

            // Values are id strings and non-string values are skipped. A non-numeric string makes
            // Integer.valueOf throw NumberFormatException.
            Map<String, ?> printerList = preferences.getAll();
            ArrayList<Integer> unsortedPrinterIdList = new ArrayList<Integer>();
            for (Object value : printerList.values()) {
                if(value instanceof String) {

                    unsortedPrinterIdList.add(Integer.valueOf((String) value));
                }
            }

            // Sorted by id in descending order, so the most recently registered printer comes
            // first. Ids 1, 3, 2 give 3, 2, 1.
            Collections.sort(unsortedPrinterIdList, Collections.reverseOrder());

            ArrayList<Printer> printers = new ArrayList<Printer>();
            for (Integer i : unsortedPrinterIdList) {
                Printer printer = getPrinterById(String.valueOf(i));
                printers.add(printer);
            }

            return printers;
        }
    }

    public int getNumAllPrinters() {
        SharedPreferences preferences
                = mContext.getSharedPreferences(PREF_PRINTER_LIST, Context.MODE_PRIVATE);

        Map<String, ?> printerList = preferences.getAll();
        // Counts every entry, including any that getAllPrinters skips.
        return printerList.size();
    }

    /* setSelectedPrinter */

    /**
     * Set the printer instance which is selected by a user as current target.
     * @param printer A selected printer that a user set as current target in the application.
     * @return always true.
     * @see commonprinter.Printer
     */
    public boolean setSelectedPrinter(Printer printer) {
        if (printer == null) {
            throw new IllegalArgumentException("printer instance cannot be null");
        }

        SharedPreferences managerPref = mContext.getSharedPreferences(PREF_PRINTER_MANAGER, Context.MODE_PRIVATE);
        SharedPreferences listPref = mContext.getSharedPreferences(PREF_PRINTER_LIST, Context.MODE_PRIVATE);

        String macAddress = printer.getMacAddress();
        synchronized (LOCK) {
            String id;
            if (listPref.contains(macAddress)) {
                id = listPref.getString(macAddress, null);
            } else {
                // a printer never saved is registered with its data, as savePrinter does
                id = assignPrinterId(macAddress);
                printer.save(mContext.getSharedPreferences(
                        PREFIX_PREF_COMMON_PRINTER + id, Context.MODE_PRIVATE));
            }

            SharedPreferences.Editor editor = managerPref.edit();
            editor.putString(KEY_PRINTER_MANAGER_SELECTED_ID, id);
            editor.apply();

            sSelectedPrinter = printer;

            return true;
        }
    }

    private String assignPrinterId(String macAddress) {
        SharedPreferences pref = mContext.getSharedPreferences(
                PREF_PRINTER_MANAGER, Context.MODE_PRIVATE);

        // Ids start at 1 and only grow. Deleting a printer never lowers the maximum, so ids are
        // not reused. If the maximum is 4, the next id is "5".
        int id = pref.getInt(KEY_PRINTER_MANAGER_MAX_ID, 0);
        id++;
        String idStr = String.valueOf(id);

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_PRINTER_MANAGER_MAX_ID, id);
        // apply() updates memory at once. Every caller holds LOCK, so two registrations cannot
        // read the same maximum.
        editor.apply();

        pref = mContext.getSharedPreferences(PREF_PRINTER_LIST, Context.MODE_PRIVATE);
        editor = pref.edit();
        editor.putString(macAddress, idStr);
        editor.apply();

        return idStr;
    }

    /* savePrinter */

    /**
     * Store the printer data specified in the argument to storage.
     * @param printer A printer instance to be retained in storage.
     * @see commonprinter.Printer
     */
    public void savePrinter(Printer printer) {
        if (printer == null) {
            throw new IllegalArgumentException("printer instance cannot be null");
        }

        String macAddress = printer.getMacAddress();
        if (macAddress == null) {
            throw new IllegalArgumentException("MAC address cannot be null");
        }

        // replace the cached selected printer with the saved instance
        String id;
        synchronized (LOCK) {
            if (sSelectedPrinter != null) {
                if (sSelectedPrinter.equals(printer)) {
                    // When the two are equal, the cached instance is replaced by the one passed
                    // in, so getSelectedPrinter returns the saved object.
                    sSelectedPrinter = printer;
                }
            }

            SharedPreferences preferences
                    = mContext.getSharedPreferences(PREF_PRINTER_LIST, Context.MODE_PRIVATE);
            if (preferences.contains(macAddress)) {
                id = preferences.getString(macAddress, null);
            } else {
                // register printer and get the new id.
                id = assignPrinterId(macAddress);
            }

            // save common printer data
            preferences = mContext.getSharedPreferences(
                    PREFIX_PREF_COMMON_PRINTER + id, Context.MODE_PRIVATE);

            // Written under LOCK, so a listing never meets a registered id without its data.
            printer.save(preferences);
        }
    }

    /* deletePrinter */

    /**
     * Delete the printer data specified in the argument from storage.<br>
     * With this method, does not check the equality whether the two printer instances are the same or<br> not.
     * Instead, the printer to be deleted is identified only by the MAC address of the printer instance. <br>
     * @param printer Deleted from a storage printer instance.
     * @see commonprinter.Printer
     */
    public void deletePrinter(Printer printer) {
        if (printer == null) {
            throw new IllegalArgumentException("printer instance cannot be null");
        }

        synchronized (LOCK) {
            SharedPreferences pref
                    = mContext.getSharedPreferences(PREF_PRINTER_LIST, Context.MODE_PRIVATE);
            String macAddress = printer.getMacAddress();
            String id = pref.getString(macAddress, null);
            if (id != null) {
                // delete printer data from user preference.
                pref = mContext.getSharedPreferences(
                        PREFIX_PREF_COMMON_PRINTER + id, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // Clears the printer's whole data file.
                editor.clear();
                editor.apply();
            }

            // delete from common preference
            pref = mContext.getSharedPreferences(PREF_PRINTER_LIST, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // Runs even when no id was found. Removing a key that is absent has no effect.
            editor.remove(macAddress);
            editor.apply();

            // delete selected printer (this printer), also when the cache is not filled yet
            pref = mContext.getSharedPreferences(PREF_PRINTER_MANAGER, Context.MODE_PRIVATE);
            if (printer.equals(sSelectedPrinter)
                    || (id != null && id.equals(pref.getString(KEY_PRINTER_MANAGER_SELECTED_ID, null)))) {
                sSelectedPrinter = null;

                editor = pref.edit();
                // In SharedPreferences, putting null removes the key, so getSelectedPrinter
                // returns null afterwards.
                editor.putString(KEY_PRINTER_MANAGER_SELECTED_ID, null);
                editor.apply();
            }
        }
    }

    /* isRegistered */

    /**
     * Check whether you saved the specified printer to storage.<br>
     * With this method, does not check the equality whether the two printer instances are the same or<br> not.
     * Instead, the printer is looked up only by the MAC address of the printer instance. <br>
     * @return represents whether the specified printer has been stored in storage.
     * @see commonprinter.Printer
     */
    public boolean isRegistered(Printer printer) {
        if (printer == null) {
            throw new IllegalArgumentException("printer cannot be null");
        }

        SharedPreferences pref = mContext.getSharedPreferences(PREF_PRINTER_LIST, Context.MODE_PRIVATE);
        // The lookup uses only the MAC address. The rest of the instance is ignored.
        return pref.contains(printer.getMacAddress());
    }
}
