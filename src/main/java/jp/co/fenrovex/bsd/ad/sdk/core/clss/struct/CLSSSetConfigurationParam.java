/*
 * Carries the service type, job id and print settings of a SetConfiguration command in plain
 * fields, with no checks on set.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of the SetConfiguration command.
 */
public class CLSSSetConfigurationParam {

    private int mServiceType;
    private String mJobID;
    /**
     * Kept by reference, so later changes to that settings object show here; null until set.
     */
    private CLSSPrintSettingsInfo mPrintSettings;

    public int getServiceType() {
        return mServiceType;
    }

    public void setServiceType(int serviceType) {
        mServiceType = serviceType;
    }

    public String getJobID() {
        return mJobID;
    }

    public void setJobID(String jobID) {
        mJobID = jobID;
    }

    public CLSSPrintSettingsInfo getPrintSettings() {
        return mPrintSettings;
    }

    public void setPrintSettings(CLSSPrintSettingsInfo printSettings) {
        mPrintSettings = printSettings;
    }
}
