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
    private int mJobExecutionMode = 65535;
    private int mJobExecutionTiming = 65535;
    private int mBox = 65535;
    private String mJkey1;
    private String mJobName;
    private String mUserName;
    private String mComputerName;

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

    /** @return the job execution mode, 65535 when not set */
    public int getJobExecutionMode() {
        return mJobExecutionMode;
    }

    public void setJobExecutionMode(int value) {
        mJobExecutionMode = value;
    }

    /** @return the job execution timing, 65535 when not set */
    public int getJobExecutionTiming() {
        return mJobExecutionTiming;
    }

    public void setJobExecutionTiming(int value) {
        mJobExecutionTiming = value;
    }

    /** @return the box of the printer's storage, 65535 when not set */
    public int getBox() {
        return mBox;
    }

    public void setBox(int value) {
        mBox = value;
    }

    /** @return the job key, or null */
    public String getJkey1() {
        return mJkey1;
    }

    public void setJkey1(String value) {
        mJkey1 = value;
    }

    /** @return the job name, or null */
    public String getJobName() {
        return mJobName;
    }

    public void setJobName(String value) {
        mJobName = value;
    }

    /** @return the user name, or null */
    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String value) {
        mUserName = value;
    }

    /** @return the computer name, or null */
    public String getComputerName() {
        return mComputerName;
    }

    public void setComputerName(String value) {
        mComputerName = value;
    }
}
