package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import org.w3c.dom.Element;

import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInputbinInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSMediaInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPaperSizeInfo;

/**
 * The print capability response of GetCapability (the format is described in {@link CLSSMakeCommand}).
 * Version 1 is the common form; version 2, the large-format form, reads the same items.
 */
public class CLSSCapabilityResponsePrint extends CLSSResponseCommon {

    /** paper sizes */
    public CLSSPaperSizeInfo[] sizeinfo;
    /** media */
    public CLSSMediaInfo[] mediainfo;
    /** input bins */
    public CLSSInputbinInfo[] inputbininfo;

    /** CLSS ids of the choices */
    public int[] availableSizeSettings;
    public int[] availableMediaSettings;
    public int[] availableInputBinSettings;
    public int[] availableColorSettings;
    /** job settings: the range of copies the printer makes */
    public SetJobCapabilityInfo setJobCapabilityInfo = new SetJobCapabilityInfo();

    /** Job settings of the print capability. */
    public static class SetJobCapabilityInfo {
        /** copies: minimum and maximum, {65535} when the printer makes none */
        public int[] jobcopies;
    }

    /**
     * @param xml     response text
     * @param version 1 or 2
     * @throws CLSS_Exception if it is not a response or the version is unknown
     */
    public CLSSCapabilityResponsePrint(String xml, int version) throws CLSS_Exception {
        super(xml);
        if (version != 1 && version != 2) {
            throw new CLSS_Exception("unknown version " + version);
        }
        availableSizeSettings = ids("papersize");
        availableMediaSettings = ids("media");
        availableInputBinSettings = ids("inputbin");
        availableColorSettings = ids("color");

        sizeinfo = new CLSSPaperSizeInfo[availableSizeSettings.length];
        for (int i = 0; i < sizeinfo.length; i++) {
            sizeinfo[i] = new CLSSPaperSizeInfo();
            sizeinfo[i].papersizeID = availableSizeSettings[i];
            sizeinfo[i].setAvailableinputbin(toInts(children(mRoot, "papersize").get(i).getAttribute("inputbin")));
        }
        mediainfo = new CLSSMediaInfo[availableMediaSettings.length];
        for (int i = 0; i < mediainfo.length; i++) {
            mediainfo[i] = new CLSSMediaInfo();
            mediainfo[i].mediaID = availableMediaSettings[i];
        }
        List<Element> bins = children(mRoot, "inputbin");
        inputbininfo = new CLSSInputbinInfo[bins.size()];
        for (int i = 0; i < inputbininfo.length; i++) {
            Element bin = bins.get(i);
            inputbininfo[i] = new CLSSInputbinInfo(availableInputBinSettings[i],
                    toInt(bin.getAttribute("number")));
            inputbininfo[i].setMargins(toLongs(bin.getAttribute("margin_border")),
                    toInts(bin.getAttribute("margin_borderless")));
            inputbininfo[i].setCustomSize(toLongs(bin.getAttribute("custom_width")),
                    toLongs(bin.getAttribute("custom_height")),
                    toLongs(bin.getAttribute("custom_height_recommended")));
        }
        int[] copies = toInts(getText(mRoot, "jobcopies"));
        setJobCapabilityInfo.jobcopies = copies != null ? copies : new int[] {NOT_SPECIFIED};
    }

    /** @return the comma-separated numbers, or null for null or "" */
    private static int[] toInts(String text) throws CLSS_Exception {
        long[] values = toLongs(text);
        if (values == null) {
            return null;
        }
        int[] ints = new int[values.length];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = (int) values[i];
        }
        return ints;
    }

    /** @return the comma-separated numbers, or null for null or "" */
    private static long[] toLongs(String text) throws CLSS_Exception {
        if (text == null || text.isEmpty()) {
            return null;
        }
        String[] items = text.split(",");
        long[] values = new long[items.length];
        try {
            for (int i = 0; i < items.length; i++) {
                values[i] = Long.parseLong(items[i].trim());
            }
        } catch (NumberFormatException e) {
            throw new CLSS_Exception("not numbers: " + text);
        }
        return values;
    }

    private int[] ids(String name) throws CLSS_Exception {
        List<Element> list = children(mRoot, name);
        int[] ids = new int[list.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = toInt(list.get(i).getAttribute("id"));
        }
        return ids;
    }
}
