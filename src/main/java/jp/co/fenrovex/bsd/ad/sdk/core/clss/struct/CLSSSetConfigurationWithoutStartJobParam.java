package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of the SetConfigurationWithoutStartJob command: the settings the printer keeps
 * outside of a job.
 */
public class CLSSSetConfigurationWithoutStartJobParam {

    private int mPaperSize;
    private int mMediaType;

    public int getPaperSize() {
        return mPaperSize;
    }

    public void setPaperSize(int paperSize) {
        mPaperSize = paperSize;
    }

    public int getMediaType() {
        return mMediaType;
    }

    public void setMediaType(int mediaType) {
        mMediaType = mediaType;
    }
}
