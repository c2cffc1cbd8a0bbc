package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of the SendData command: the page data of DataSize bytes follows it.
 */
public class CLSSSendDataParam {

    private String mJobID;
    private int mDataSize;
    private int mFormat;

    public String getJobID() {
        return mJobID;
    }

    public void setJobID(String jobID) {
        mJobID = jobID;
    }

    public int getDataSize() {
        return mDataSize;
    }

    public void setDataSize(int dataSize) {
        mDataSize = dataSize;
    }

    public int getFormat() {
        return mFormat;
    }

    public void setFormat(int format) {
        mFormat = format;
    }
}
