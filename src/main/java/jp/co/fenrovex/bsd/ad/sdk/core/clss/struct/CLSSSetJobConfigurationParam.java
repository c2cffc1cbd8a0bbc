package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of the SetJobConfiguration command.
 */
public class CLSSSetJobConfigurationParam {

    private String mJobID;
    private String mDateTime;
    private int mDeviceSideGuide;
    private int mMediaDetec;
    private int mMismatchMode = 65535;
    private int mJobCopies = 65535;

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

    /** @return the action on a media mismatch, 65535 when not set */
    public int getMismatchMode() {
        return mMismatchMode;
    }

    public void setMismatchMode(int value) {
        mMismatchMode = value;
    }

    /** @return the copies the printer makes, 65535 when not set */
    public int getJobCopies() {
        return mJobCopies;
    }

    public void setJobCopies(int value) {
        mJobCopies = value;
    }
}
