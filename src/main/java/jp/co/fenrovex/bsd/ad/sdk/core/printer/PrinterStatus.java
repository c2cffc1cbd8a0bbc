package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSBatteryInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInkInfo;

/**
 * A printer status: the status, its detail, the support code, and the inks and battery.
 */
public class PrinterStatus {

    private final int mStatus;
    private final int mDetail;
    private final String mErrorCode;
    private final CLSSInkInfo[] mInkInfo;
    private final CLSSBatteryInfo mBatteryInfo;

    /**
     * @param status status
     * @param detail status detail
     */
    public PrinterStatus(int status, int detail) {
        this(status, detail, null, null, null);
    }

    /**
     * @param status      status
     * @param inkInfo     inks, or null
     * @param batteryInfo battery, or null
     */
    public PrinterStatus(int status, CLSSInkInfo[] inkInfo, CLSSBatteryInfo batteryInfo) {
        this(status, 0, null, inkInfo, batteryInfo);
    }

    /**
     * @param status      status
     * @param detail      status detail
     * @param errorCode   support code, or null
     * @param inkInfo     inks, or null
     * @param batteryInfo battery, or null
     */
    public PrinterStatus(int status, int detail, String errorCode, CLSSInkInfo[] inkInfo,
            CLSSBatteryInfo batteryInfo) {
        mStatus = status;
        mDetail = detail;
        mErrorCode = errorCode;
        mInkInfo = inkInfo;
        mBatteryInfo = batteryInfo;
    }

    public int getStatus() {
        return mStatus;
    }

    /** @return the status detail, 0 when there is none */
    public int getDetail() {
        return mDetail;
    }

    /** @return the support code, or null */
    public String getErrorCode() {
        return mErrorCode;
    }

    /** @return the inks, or null */
    public CLSSInkInfo[] getInkInfo() {
        return mInkInfo;
    }

    /** @return the battery, or null */
    public CLSSBatteryInfo getBatteryInfo() {
        return mBatteryInfo;
    }
}
