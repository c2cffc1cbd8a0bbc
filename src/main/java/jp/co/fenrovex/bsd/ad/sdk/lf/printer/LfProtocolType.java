package jp.co.fenrovex.bsd.ad.sdk.lf.printer;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.ProtocolType;

/**
 * Protocols of a large-format printer: it prints over the raw port (9100), and scans over the
 * protocol of its set (see {@link ProtocolType#getProtocolSet(String)}).
 */
public final class LfProtocolType {

    private LfProtocolType() {
    }

    /**
     * @param esi ESI
     * @return the protocol used to print, always {@link ProtocolType#PORT9100}
     */
    public static int getProtocolPrinting(String esi) {
        return ProtocolType.PORT9100;
    }

    /**
     * @param esi ESI
     * @return the protocol used to scan: BJNP for set 1, CHMP for set 2
     */
    public static int getProtocolScanning(String esi) {
        return ProtocolType.getProtocolSet(esi) == 2 ? ProtocolType.CHMP : ProtocolType.BJNP;
    }
}
