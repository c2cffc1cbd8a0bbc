package jp.co.fenrovex.bsd.ad.sdk.core.spec;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Settings of the SDK core: the charset of the printer commands, and the printer's ports and
 * the transports' timeouts (settings, so that tests point them at a loopback stand-in).
 */
public final class CoreSpec {

    /** Charset of the CLSS commands and responses. */
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    /** BJNP printer port (TCP, and UDP for the reset). */
    public static int sBjnpPrinterPort = 8611;
    /** BJNP scanner port (TCP). */
    public static int sBjnpScannerPort = 8612;
    /** Raw print data port (TCP). */
    public static int sRawPort = 9100;
    /** CHMP port (HTTP). */
    public static int sChmpPort = 80;

    /** Timeout for connecting to the printer (unit : ms). */
    public static int sConnectTimeout = 3000;
    /** Timeout for one reply of the printer (unit : ms). */
    public static int sReadTimeout = 5000;

    private CoreSpec() {
    }
}
