package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/** A class that has protocol type information. */
public class ProtocolType {
    /** BJNP protocol. */
    public static final int BJNP = 0;
    /** SNMP protocol. */
    public static final int SNMP = 1;
    /** CHMP protocol. */
    public static final int CHMP = 2;
    /** 9100 protocol. */
    public static final int PORT9100 = 3;

    /** identifier for the function searching printers. */
    private static final int FUNCTION_SEARCH = 0;
    /** identifier for the function gets printer status. */
    private static final int FUNCTION_GET_STATUS = 1;

    /**
     * gets a protocol used to search this printer.
     *
     * @param esi ESI
     * @return porotocol type
     */
    public static int getProtocolSearching(String esi) {
        // Only sets 1 and 2 are known. A parse failure already falls back to set 1, so the
        // exception is reached only by another value from getProtocol.
        int set = getProtocolSet(esi);
        int protocol;
        switch (set) {
        case 1:
            protocol = getProtocolType1(FUNCTION_SEARCH);
            break;
        case 2:
            protocol = getProtocolType2(FUNCTION_SEARCH);
            break;
        default:
            throw new IllegalArgumentException("unknown protocol");
        }
        return protocol;
    }

    /**
     * gets a protocol used to get printer status.
     *
     * @param esi ESI
     * @return porotocol type
     */
    public static int getProtocolGettingStatus(String esi) {
        int set = getProtocolSet(esi);
        int protocol;
        switch (set) {
        case 1:
            protocol = getProtocolType1(FUNCTION_GET_STATUS);
            break;
        case 2:
            protocol = getProtocolType2(FUNCTION_GET_STATUS);
            break;
        default:
            throw new IllegalArgumentException("unknown protocol");
        }
        return protocol;
    }

    /**
     * gets a usuable protocol set.
     *
     * @param esi ESI
     * @return protocol set. a return value will be 1
     * when {@link CLSS_Exception} occurs.
     */
    public static int getProtocolSet(String esi) {
        int set;
        try {
            set = CLSSUtility.getProtocol(esi);
        } catch (CLSS_Exception e) {
            set = 1;
            Mes.e(e.toString());
        }
        return set;
    }

    /**
     * Gets protocol information of the specified type.
     *
     * @param function function
     * @return protocol
     */
    private static int getProtocolType1(int function) {
        // Set 1 uses BJNP both for searching and for status.
        switch (function) {
        case FUNCTION_SEARCH:
            // no break
        case FUNCTION_GET_STATUS:
            return BJNP;
        default:
            throw new IllegalArgumentException("unknown function");
        }
    }

    /**
     * Set 2 searches over SNMP but gets status over CHMP. Both status results, BJNP and CHMP, are
     * values PrinterStatusMonitor accepts.
     */
    private static int getProtocolType2(int function) {
        switch (function) {
        case FUNCTION_SEARCH:
            return SNMP;
        case FUNCTION_GET_STATUS:
            return CHMP;
        default:
            throw new IllegalArgumentException("unknown function");
        }
    }

}
