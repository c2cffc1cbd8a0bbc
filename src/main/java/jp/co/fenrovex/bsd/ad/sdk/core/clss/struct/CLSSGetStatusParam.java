package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of the GetStatus command.
 */
public class CLSSGetStatusParam {

    private int mServiceType;
    private String mJobID;

    public int getServiceType() {
        return mServiceType;
    }

    public void setServiceType(int serviceType) {
        mServiceType = serviceType;
    }

    /** @return the job id, or null when the command names no job */
    public String getJobID() {
        return mJobID;
    }

    public void setJobID(String jobID) {
        mJobID = jobID;
    }
}
