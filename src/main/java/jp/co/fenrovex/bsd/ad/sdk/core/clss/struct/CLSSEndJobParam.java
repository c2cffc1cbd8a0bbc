/*
 * Holds the service type and job id for an EndJob command, with setters that store any value
 * unchecked.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of the EndJob command.
 */
public class CLSSEndJobParam {

    private int mServiceType;
    /**
     * Stays null until setJobID is called, and null may also be set.
     */
    private String mJobID;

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
}
