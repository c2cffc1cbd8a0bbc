/*
 * Carries the job id, next-page value and preparation value of a SetPageConfiguration command in
 * plain fields with no checks.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of the SetPageConfiguration command.
 */
public class CLSSSetPageConfigurationParam {

    private String mJobID;
    private int mNextPage;
    private int mPreparation;

    public String getJobID() {
        return mJobID;
    }

    public void setjobID(String jobID) {
        mJobID = jobID;
    }

    public int getNextPage() {
        return mNextPage;
    }

    public void setNextPage(int nextPage) {
        mNextPage = nextPage;
    }

    public int getPreparation() {
        return mPreparation;
    }

    /**
     * The only setter of the value getPreparation returns; it keeps this spelling.
     */
    public void setPreraration(int preparation) {
        mPreparation = preparation;
    }
}
