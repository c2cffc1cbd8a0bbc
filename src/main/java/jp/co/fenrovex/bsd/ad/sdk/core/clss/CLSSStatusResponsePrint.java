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

    private final CLSSInkInfo[] mInkInfo;
    private final CLSSBatteryInfo mBatteryInfo;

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
