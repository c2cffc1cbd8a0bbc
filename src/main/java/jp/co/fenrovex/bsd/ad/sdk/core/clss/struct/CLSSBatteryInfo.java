package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * The battery of a status response.
 */
public class CLSSBatteryInfo {
    /** battery level */
    public int level;
    /** battery statuses */
    public int[] status;
}
