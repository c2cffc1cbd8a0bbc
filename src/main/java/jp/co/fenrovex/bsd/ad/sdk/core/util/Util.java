package jp.co.fenrovex.bsd.ad.sdk.core.util;

import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;

/**
 * Small helpers of the SDK.
 */
public final class Util {

    /** The pause of {@link #sleep()} (unit : ms). */
    private static final long SHORT_PAUSE = 10;

    private Util() {
    }

    /** Pauses a short fixed time. */
    public static void sleep() {
        sleep(SHORT_PAUSE);
    }

    /**
     * Pauses the current thread; an interrupt ends the pause early and is swallowed.
     *
     * @param millis pause (unit : ms)
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * @param text text
     * @return the text in {@link CoreSpec#DEFAULT_CHARSET}, or null for null
     */
    public static byte[] getBytes(String text) {
        return text == null ? null : text.getBytes(CoreSpec.DEFAULT_CHARSET);
    }

    /**
     * Gets one value of a device id, a list of {@code KEY:value;} pairs
     * (e.g. {@code MFG:Maker;MDL:Model 1;CMD:BJL,CHMP;}).
     *
     * @param deviceId device id
     * @param key      key, e.g. "MDL"
     * @return the value, or null when the id is null or has no such key
     */
    public static String parseDeviceId(String deviceId, String key) {
        if (deviceId == null) {
            return null;
        }
        for (String pair : deviceId.split(";")) {
            int colon = pair.indexOf(':');
            if (colon > 0 && pair.substring(0, colon).trim().equals(key)) {
                return pair.substring(colon + 1).trim();
            }
        }
        return null;
    }
}
