package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import org.w3c.dom.Element;

import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSBatteryInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInkInfo;

/**
 * The printer status response of GetStatus (the format is described in {@link CLSSMakeCommand}).
 * Version 1 is the common status; version 2, the large-format form, reads the same items.
 */
public class CLSSStatusResponsePrint extends CLSSResponseCommon {

    /** printer status */
    public int status;
    /** printer status detail */
    public int statusDetail;
    /** support code, or null */
    public String support_codeID;
    /** the count of pages printed of the job */
    public int complete_impression;
    /** 0: read (with a job token: the job was found), 1: the printer has no job of that token */
    public int result;

    private final CLSSInkInfo[] mInkInfo;
    private final CLSSBatteryInfo mBatteryInfo;

    /** numbers of the input bins that report their paper (version 2), or null */
    public int[] bininfo_number;
    /** width of the paper loaded in each of them (unit : 1/100 mm), 0 when unknown */
    public long[] bininfo_current_papersize_width;

    /**
     * @param xml     response text
     * @param version 1 or 2
     * @throws CLSS_Exception if it is not a status response or the version is unknown
     */
    public CLSSStatusResponsePrint(String xml, int version) throws CLSS_Exception {
        super(xml);
        if (version != 1 && version != 2) {
            throw new CLSS_Exception("unknown version " + version);
        }
        status = getInt(mRoot, "status");
        statusDetail = getInt(mRoot, "statusDetail");
        support_codeID = getText(mRoot, "support_codeID");

        List<Element> inks = children(mRoot, "ink");
        mInkInfo = inks.isEmpty() ? null : new CLSSInkInfo[inks.size()];
        for (int i = 0; i < inks.size(); i++) {
            Element e = inks.get(i);
            CLSSInkInfo ink = new CLSSInkInfo();
            ink.model = e.getAttribute("model");
            ink.color = toInt(e.getAttribute("color"));
            ink.inkstatus = toInt(e.getAttribute("inkstatus"));
            ink.level = toInt(e.getAttribute("level"));
            ink.order = toInt(e.getAttribute("order"));
            mInkInfo[i] = ink;
        }

        List<Element> batteries = children(mRoot, "battery");
        if (batteries.isEmpty()) {
            mBatteryInfo = null;
        } else {
            Element e = batteries.get(0);
            mBatteryInfo = new CLSSBatteryInfo();
            mBatteryInfo.level = toInt(e.getAttribute("level"));
            List<Element> statuses = children(e, "status");
            mBatteryInfo.status = new int[statuses.size()];
            for (int i = 0; i < statuses.size(); i++) {
                mBatteryInfo.status[i] = toInt(statuses.get(i).getTextContent());
            }
        }

        List<Element> bins = children(mRoot, "bininfo");
        if (version == 2 && !bins.isEmpty()) {
            bininfo_number = new int[bins.size()];
            bininfo_current_papersize_width = new long[bins.size()];
            for (int i = 0; i < bins.size(); i++) {
                bininfo_number[i] = toInt(bins.get(i).getAttribute("number"));
                String width = bins.get(i).getAttribute("current_papersize_width");
                bininfo_current_papersize_width[i] = width.isEmpty() ? 0 : toInt(width);
            }
        }
    }

    /**
     * Reads the entry of one job: the items of the {@code job} element whose {@code uuid} is the
     * token, if there is one (result 0), else the printer's own (result 1).
     *
     * @param xml     response text
     * @param uuid    the job's token, given in StartJob
     * @param version 1 or 2
     * @throws CLSS_Exception if it is not a status response or the version is unknown
     */
    public CLSSStatusResponsePrint(String xml, String uuid, int version) throws CLSS_Exception {
        this(xml, version);
        result = 1;
        for (Element job : children(mRoot, "job")) {
            if (uuid != null && uuid.equals(getText(job, "uuid"))) {
                jobID = getText(job, "jobID");
                status = getInt(job, "status");
                statusDetail = getInt(job, "statusDetail");
                support_codeID = getText(job, "support_codeID");
                complete_impression = getInt(job, "complete_impression");
                result = 0;
            }
        }
    }

    /** @return the inks, or null when the response has none */
    public CLSSInkInfo[] CLSSInkInfoFactry() {
        return mInkInfo;
    }

    /** @return the battery, or null when the response has none */
    public CLSSBatteryInfo CLSSBatteryInfoFactory() {
        return mBatteryInfo;
    }
}
