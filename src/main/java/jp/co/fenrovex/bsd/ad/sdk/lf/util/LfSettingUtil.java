/*
 * Maps print-setting choices between display labels and integer ids read from the app's array
 * resources. It builds a label list and an id list in the same order, so one index links a label
 * to its id. getPrintSettingsStrings and getPrintSettings2clssid choose arrays by item code, and
 * for item 0 both put the same extra entries in front. The two convert methods find an index in
 * one list and read the other. Resource names resolve through getSystemID, and a failed lookup
 * ends in null ids or a one-element empty-string label list.
 */
package jp.co.fenrovex.bsd.ad.sdk.lf.util;

import android.content.Context;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

public class LfSettingUtil {
    /**
     * Id placed at index 1 of the item-0 id list only when isRollFit is false; it pairs with the
     * second list_pscale label.
     */
    public static final int ACTUAL_SIZE = 61439;
    public static final int IMAGE_PRINT_CASE_ADD = 1;
    public static final int OTHER_CASE_ADD = 2;
    /**
     * Id always placed at index 0 of the item-0 id list; it pairs with the first list_pscale
     * label.
     */
    public static final int ROLL_FIT_EXPAND = 61438;
    private static final String TYPE_ARRAY = "array";

    /**
     * Items 9, 2 and 3 return their resource array unchanged, or null if it can't be loaded, and
     * any other nonzero item returns null. Item 0 builds the size list: with list_psize_clssid =
     * {a, b, c}, isRollFit true gives {ROLL_FIT_EXPAND, a, b, c} and false gives {ROLL_FIT_EXPAND,
     * ACTUAL_SIZE, a, b, c}.
     */
    public static int[] getPrintSettings2clssid(Context context, int item, boolean isRollFit) {
        int[] list;
        if (item != 0) {
            if (item == 9) {
                list = getIntList(context, "list_ppaper_clssid");
            } else if (item == 2) {
                list = getIntList(context, "list_pborder_clssid");
            } else if (item == 3) {
                list = getIntList(context, "list_pmono_clssid");
            } else {
                return null;
            }
            return list;
        }
        // Item 0 requires this resource to load, since getIntList returns null when it can't.
        int[] sizeIds = getIntList(context, "list_psize_clssid");
        int length = sizeIds.length;
        if (isRollFit) {
            int[] retValue = new int[length + 1];
            retValue[0] = ROLL_FIT_EXPAND;
            for (int i = 1; i < retValue.length; i++) {
                retValue[i] = sizeIds[i - 1];
            }
            return retValue;
        }
        int[] retValue = new int[length + 2];
        retValue[0] = ROLL_FIT_EXPAND;
        retValue[1] = ACTUAL_SIZE;
        for (int i = 2; i < retValue.length; i++) {
            retValue[i] = sizeIds[i - 2];
        }
        return retValue;
    }

    /**
     * Builds labels in the same order as getPrintSettings2clssid so that indexes line up; item 3
     * reads list_pcolormode while the id side reads list_pmono_clssid. For item 0 the first one or
     * two list_pscale labels come before list_psize, matching ROLL_FIT_EXPAND and ACTUAL_SIZE.
     */
    public static String[] getPrintSettingsStrings(Context context, int item, boolean isRollFit) {
        String[] list;
        if (item != 0) {
            if (item == 9) {
                list = getStringList(context, "list_ppaper");
            } else if (item == 2) {
                list = getStringList(context, "list_pborder");
            } else if (item == 3) {
                list = getStringList(context, "list_pcolormode");
            } else {
                return null;
            }
            return list;
        }
        String[] sizeStrings = getStringList(context, "list_psize");
        int length = sizeStrings.length;
        String[] scaleStrings = getStringList(context, "list_pscale");
        if (isRollFit) {
            String[] retValue = new String[length + 1];
            retValue[0] = scaleStrings[0];
            for (int i = 1; i < retValue.length; i++) {
                retValue[i] = sizeStrings[i - 1];
            }
            return retValue;
        }
        String[] retValue = new String[length + 2];
        retValue[0] = scaleStrings[0];
        retValue[1] = scaleStrings[1];
        for (int i = 2; i < retValue.length; i++) {
            retValue[i] = sizeStrings[i - 2];
        }
        return retValue;
    }

    /**
     * Returns the id of the first label equal to value whose id is nonzero, or 0 when none
     * matches. It throws for an unsupported item, a null value or an id list that can't be loaded.
     * Example: labels {"Fit", "A4"} with ids {ROLL_FIT_EXPAND, 5} and value "A4" return 5.
     */
    public static int convertUistring2Clssid(Context context, int item, String value, boolean isRollFit) throws Exception {
        String[] nameStrings = getPrintSettingsStrings(context, item, isRollFit);
        if (nameStrings == null || value == null) {
            throw new Exception();
        }
        List<String> list = Arrays.asList(nameStrings);
        int[] clssids = getPrintSettings2clssid(context, item, isRollFit);
        if (clssids == null) {
            throw new Exception();
        }
        for (int i = 0; i < list.size(); i++) {
            // Assumes the id list is at least as long as the label list, which the shared ordering
            // provides.
            if (value.equals(list.get(i)) && clssids[i] != 0) {
                return clssids[i];
            }
        }
        return 0;
    }

    /**
     * Reverse lookup: returns the label at the index of the first id equal to clssid, or null if
     * no id matches. It throws for an unsupported item or an id list that can't be loaded.
     */
    public static String convertClssid2Uistring(Context context, int item, int clssid, boolean isRollFit) throws Exception {
        String[] nameStrings = getPrintSettingsStrings(context, item, isRollFit);
        if (nameStrings == null) {
            throw new Exception();
        }
        List<String> list = Arrays.asList(nameStrings);
        int[] clssids = getPrintSettings2clssid(context, item, isRollFit);
        if (clssids == null) {
            throw new Exception();
        }
        int i = 0;
        while (i < clssids.length && clssids[i] != clssid) {
            i++;
        }
        if (i == clssids.length) {
            return null;
        }
        return list.get(i);
    }

    /**
     * Returns null both when the name has no array resource and when loading throws, so callers
     * must check the result for null.
     */
    public static int[] getIntList(Context context, String itemName) {
        try {
            Resources res = context.getResources();
            int id = getSystemID(context, TYPE_ARRAY, itemName);
            if (id > 0) {
                return res.getIntArray(id);
            }
            return null;
        } catch (Exception e) {
            Mes.e("");
            return null;
        }
    }

    /**
     * Never returns null, unlike getIntList: a missing or failing resource gives an array holding
     * one empty string.
     */
    public static String[] getStringList(Context context, String itemName) {
        try {
            Resources resource = context.getResources();
            int id = getSystemID(context, TYPE_ARRAY, itemName);
            if (id > 0) {
                return resource.getStringArray(id);
            }
        } catch (Exception e) {
            Mes.e("");
        }
        return new String[]{""};
    }

    /**
     * Resolves a resource name of the given type in the app's own package. getIdentifier returns 0
     * for an unknown name, so 0 signals failure both then and when an exception is caught.
     */
    private static int getSystemID(Context context, String type, String itemName) {
        int ret = 0;
        try {
            Resources resources = context.getResources();
            ret = resources.getIdentifier(itemName, type, context.getPackageName());
            if (ret <= 0) {
                ret = resources.getIdentifier(itemName, type, context.getPackageName());
                if (ret <= 0) {
                    Mes.e("");
                }
            }
        } catch (Exception ex) {
            Mes.e("");
        }
        return ret;
    }
}
