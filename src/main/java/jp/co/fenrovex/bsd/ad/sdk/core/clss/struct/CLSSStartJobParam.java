package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of the StartJob command.
 */
public class CLSSStartJobParam {

    private int mServiceType;
    private int mHostEnvID;
    private String mJobID;
    private String mBidi;
    private int mKeyMisdetection;
    private int mForcepmdetection;
    private String mUuid;
    private int mApplicationID = 65535;

    public int getServiceType() {
        return mServiceType;
    }

    public void setServiceType(int serviceType) {
        mServiceType = serviceType;
    }

    public int getHostEnvID() {
        return mHostEnvID;
    }

    public void setHostEnvID(int hostEnvID) {
        mHostEnvID = hostEnvID;
    }

    public String getJobID() {
        return mJobID;
    }

    public void setJobID(String jobID) {
        mJobID = jobID;
    }

    public String getBidi() {
        return mBidi;
    }

    public void setBidi(String bidi) {
        mBidi = bidi;
    }

    public int getKeyMisdetection() {
        return mKeyMisdetection;
    }

    public void setKeyMisdetection(int keyMisdetection) {
        mKeyMisdetection = keyMisdetection;
    }

    public int getForcepmdetection() {
        return mForcepmdetection;
    }

    public void setForcepmdetection(int forcepmdetection) {
        mForcepmdetection = forcepmdetection;
    }

    /** @return the job token, or null */
    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    /** @return the application id, 65535 when not set */
    public int getApplicationID() {
        return mApplicationID;
    }

    public void setApplicationID(int applicationID) {
        mApplicationID = applicationID;
    }
}
