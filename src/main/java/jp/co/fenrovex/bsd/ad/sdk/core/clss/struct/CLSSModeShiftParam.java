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

    public void setServiceType(int serviceType) {
        mServiceType = serviceType;
    }

    public String getIjMode() {
        return mIjMode;
    }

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
