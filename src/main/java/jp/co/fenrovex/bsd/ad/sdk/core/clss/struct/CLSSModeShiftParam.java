package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of the ModeShift command.
 */
public class CLSSModeShiftParam {

    private int mServiceType;
    private String mIjMode;
    private String mJobID;

    public int getServiceType() {
        return mServiceType;
    }

    /** @param serviceType 0: print, 2: scan */
    public void setServiceType(int serviceType) {
        mServiceType = serviceType;
    }

    public String getIjMode() {
        return mIjMode;
    }

    /** @param ijMode the IJ mode to shift to, e.g. "1" */
    public void setIjMode(String ijMode) {
        mIjMode = ijMode;
    }

    public String getJobID() {
        return mJobID;
    }

    public void setJobID(String jobID) {
        mJobID = jobID;
    }
}
