package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of the SetJobConfiguration command.
 */
public class CLSSSetJobConfigurationParam {

    private String mJobID;
    private String mDateTime;
    private int mDeviceSideGuide;
    private int mMediaDetec;

    public String getJobID() {
        return mJobID;
    }

    public void setjobID(String jobID) {
        mJobID = jobID;
    }

    /** @return the time, yyyyMMddHHmmss, or null */
    public String getDateTime() {
        return mDateTime;
    }

    public void setDateTime(String dateTime) {
        mDateTime = dateTime;
    }

    public int getDeviceSideGuide() {
        return mDeviceSideGuide;
    }

    public void setDeviceSideGuide(int deviceSideGuide) {
        mDeviceSideGuide = deviceSideGuide;
    }

    public int getMediaDetec() {
        return mMediaDetec;
    }

    public void setMediaDetec(int mediaDetec) {
        mMediaDetec = mediaDetec;
    }
}
