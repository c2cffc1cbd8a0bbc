package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInputbinInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/**
 * CLSS helpers.
 */
public final class CLSSUtility {

    private CLSSUtility() {
    }

    /**
     * Gets the protocol set of a printer from its device id: set 2 (searched over SNMP, status
     * over CHMP) when the command sets of the id ({@code CMD:}) name CHMP, else set 1 (BJNP).
     *
     * @param esi device id, e.g. {@code MFG:Maker;CMD:BJL,CHMP;MDL:Model 1;}
     * @return 1 or 2
     * @throws CLSS_Exception if the id has no command sets
     */
    public static int getProtocol(String esi) throws CLSS_Exception {
        return hasCommandSet(esi, "CHMP") ? 2 : 1;
    }

    /**
     * Tells whether a printer supports PLI: its device id names the command set PLI.
     *
     * @param esi device id
     * @return true if it does
     * @throws CLSS_Exception if the id has no command sets
     */
    public static boolean hasPLI(String esi) throws CLSS_Exception {
        return hasCommandSet(esi, "PLI");
    }

    private static boolean hasCommandSet(String esi, String name) throws CLSS_Exception {
        String commandSets = Util.parseDeviceId(esi, "CMD");
        if (commandSets == null) {
            throw new CLSS_Exception("no command sets in the device id");
        }
        for (String set : commandSets.split(",")) {
            if (name.equalsIgnoreCase(set.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the tray that the print settings feed from.
     *
     * @param settings print settings
     * @return 1, 2 or 3: a disc tray (the multi-purpose tray's type); 0: a paper tray
     * @throws CLSS_Exception if settings is null
     */
    public static int getTray(CLSSPrintSettingsInfo settings) throws CLSS_Exception {
        if (settings == null) {
            throw new CLSS_Exception("settings is null");
        }
        int type = settings.multitraytype;
        return type >= 1 && type <= 3 ? type : 0;
    }

    /**
     * @param info input bins of the print capability
     * @param id   CLSS id of an input bin
     * @return the index of the bin in info, or 65535
     */
    public static int CLSSSearchInputbinInfoIndexByInputbinId(CLSSInputbinInfo[] info, int id) {
        for (int i = 0; info != null && i < info.length; i++) {
            if (info[i].getInputbinid() == id) {
                return i;
            }
        }
        return 65535;
    }

    /**
     * @param info input bins of the print capability
     * @param id   CLSS id of an input bin
     * @return the bin's number on the printer, or 65535
     */
    public static int CLSSConvertInputbinId2Inputbin(CLSSInputbinInfo[] info, int id) {
        int index = CLSSSearchInputbinInfoIndexByInputbinId(info, id);
        return index == 65535 ? 65535 : info[index].getInputbin();
    }

    /**
     * @param info input bins of the print capability
     * @param bin  number of an input bin on the printer
     * @return the bin's CLSS id, or 65535
     */
    public static int CLSSConvertInputbin2InputbinId(CLSSInputbinInfo[] info, int bin) {
        for (int i = 0; info != null && i < info.length; i++) {
            if (info[i].getInputbin() == bin) {
                return info[i].getInputbinid();
            }
        }
        return 65535;
    }
}
