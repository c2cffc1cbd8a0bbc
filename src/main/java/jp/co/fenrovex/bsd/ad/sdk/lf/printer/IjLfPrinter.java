package jp.co.fenrovex.bsd.ad.sdk.lf.printer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveFunction;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponseDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInputbinInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPaperSizeInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinterCapabilityData;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrinterManager;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrinterStatus;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.ScanCapabilitiesFetcher;
import jp.co.fenrovex.bsd.ad.sdk.core.util.DeliveryPrinterInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PrinterPreferencesUtil;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.lf.util.LfSettingUtil;

/**
 * LFP Printer specific printer class for iJoysoftForAndroidSDK.
 * <p>
 * Extends IjPrinter to store all LFP Printer specific settings.
 * </p>
 *
 */
public class IjLfPrinter extends IjPrinter {

    /** Version number which indicate unknown version. */
    private static final int UNKNOWN_VERSION = 0;

    // #/PRINTER Preference property names. ----------------------------------------------------

    /** Preference for document print settings. */
    private static final String PREF_DOC_PRINT_SETTINGS = "doc_";

    /** Preference for image print settings. */
    private static final String PREF_IMG_PRINT_SETTINGS = "img_";

    /** Preference for SDK version. */
    private static final String PREF_PRINTER_SDK_VERSION = "sdk_version";

    /** Common print settings for function "Images", like "Print Photo", part of LFP UI Spec. */
    @SaveFunction(key = PREF_IMG_PRINT_SETTINGS)
    private LfPrintSettings mImgPrintSettings = new LfPrintSettings();

    /** Common print settings for function "Documents", like "Print PDF", part of LFP UI Spec. */
    @SaveFunction(key = PREF_DOC_PRINT_SETTINGS)
    private LfPrintSettings mDocPrintSettings = new LfPrintSettings();

    /**
     * Instantiates a new LFP printer.
     */
    public IjLfPrinter() {
        super( );
        setIjDeviceCategory(3);
    }

    /**
     * <p>
     * Instantiate from IjPrinterCapabilityData
     * </p>
     * <p>
     * In this method, this constructor parse XML Printer Capabilities.
     * </p>
     */
    public IjLfPrinter(IjPrinterCapabilityData data, String baseUrlForEis, String eisId)
            throws IllegalArgumentException {

        super();

        // A null data is rejected before any state is set.
        if (data == null) {
            throw new IllegalArgumentException("invalid parameter");
        }

        setIjDeviceCategory(3);

        DeliveryPrinterInfo info;
        try {
            info = new DeliveryPrinterInfo()
                    .setDencodeParms(data.data, data.parms, baseUrlForEis, eisId)
                    .excecuteDecode();
        } catch (CLSS_Exception e) {
            // Decode failures are reported the same way as a null data.
            throw new IllegalArgumentException("invalid parameter");
        }

        setMacAddress(info.mMacAddress);
        setDeviceId(info.mDeviceId);
        setModelName(Util.parseDeviceId(info.mDeviceId, "MDL"));
        setNickname(info.mNickname);

        // Protocols Printing, scanning
        {
            setProtocolSearching(info.mProtocolSearching);
            setProtocolGettingStatus(info.mProtocolGettingstatus);
            setProtocolPrinting(info.mProtocolPrinting);
            setProtocolScanning(info.mProtocolScanning);
        }

        setXmlCapPrint(info.mXmlCapPrint);
        setXmlCapDevice(info.mXmlCapDevice);
        setXmlConfPrint(info.mXmlConfPrint);
        setXmlConfDevice(info.mXmlConfDevice);

        // Parse Capabilities XML, if exists.
        parseXmlCapPrintIfNecessary(2);
        parseXmlCapDeviceIfNecessary();
        parseXmlCapEisIfNecessary();
        parseXmlConfPrintIfNecessary(2);
        parseXmlConfDeviceIfNecessary();
    }

    // #/PRINTER Overridden methods. ----------------------------------------------------------

    /**
     * Loads IjLfPrinter from SharedPreferences.
     *
     * @param pref the preferences
     * @see IjPrinter#load(SharedPreferences)
     */
    @Override
    public void load(final SharedPreferences pref) {
        super.load(pref);

        PrinterPreferencesUtil.load(pref, this);

        convertObsoletePreferences(pref);
    }

    /**
     * Converts obsolete preferences.
     */
    private void convertObsoletePreferences(final SharedPreferences pref) {

        // The stored SDK version works as a one-time migration marker. When it equals 32000
        // nothing is redone. Any other value, including the default 0 for an older or new record,
        // runs the conversion once.
        if (pref.getInt(PREF_PRINTER_SDK_VERSION, UNKNOWN_VERSION) == 32000) {
            // none.
            return;
        }

        // Capabilities are re-parsed and serial numbers encrypted before the version marker and
        // the printer are written back. The marker is therefore only stored along with converted
        // data.
        this.parseCapabilities();

        encryptAllSerialnumber();

        // save sdk version.
        SharedPreferences.Editor edit = pref.edit();
        // apply() commits asynchronously. The next load sees 32000 and skips conversion.
        edit.putInt(PREF_PRINTER_SDK_VERSION, 32000);
        edit.apply();

        PrinterPreferencesUtil.save(pref, this);
    }

    /**
     * Set settings of LFPrinter instance to printer specific default values.
     *
     * @return setting result
     * @retval 0 applying default settings succeeded
     */
    @Override
    public int applyDefaultDeviceSettings() {
        int ret = 0;

        // set device default settings
        // pli agreement
        CLSSConfigurationResponseDevice devConf = getConfDevice();
        // Without device configuration the stored PLI agreement is kept.
        if (devConf != null) {
            setPliAgreement(devConf.pli_agreement);
        }

        // pli support
        try {
            // If PLI support cannot be determined, the previous value stays. ret is 0 either way.
            setPliSupport(CLSSUtility.hasPLI(getDeviceId()));
        } catch (CLSS_Exception e) {
            // none.
        }

        // reset connection items.
        setWiredMacAddress(null);
        setSettingByApMode(1);
        setConnectedApparatusName(null);

        return ret;
    }

    /**
     * Set settings of LFPrinter instance to printer specific default values.
     *
     * @return setting result
     * @retval 0 applying default settings succeeded
     * @retval -1 applying default settings failed
     */
    @Override
    public int applyDefaultFunctionSettings() {
        int ret = 0;
        // || short-circuits: once image defaults fail, document and scan defaults are not applied
        // at all.
        if (applyDefaultImgPrintSettings() != 0 || applyDefaultDocPrintSettings() != 0
                || applyDefaultScanSettings() != 0) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Set settings of Image print settings to default value.
     */
    public int applyDefaultImgPrintSettings() {
        return applyDefaultPrintSettings(true);
    }


    /**
     * Set settings of Document print settings to default value.
     */
    public int applyDefaultDocPrintSettings() {
        return applyDefaultPrintSettings(false);
    }


    private int applyDefaultPrintSettings(boolean isImageprint) {
        int ret = 0;

        CLSSConfigurationResponsePrint confPrint = getConfPrint();
        CLSSCapabilityResponsePrint capPrint = getCapPrint();

        LfPrintSettings printSettings;

        // Defaults need both configuration and capabilities, with at least one size and one media.
        // Otherwise -1 is returned and the settings are left untouched.
        if((confPrint == null) || (capPrint == null)
                || (capPrint.sizeinfo == null) || (capPrint.mediainfo == null)
                || (capPrint.sizeinfo.length == 0) || (capPrint.mediainfo.length == 0) ) {
            return -1;
        }

        if(isImageprint) {
            printSettings = mImgPrintSettings;
        }else {
            printSettings = mDocPrintSettings;
        }

        // copy number
        printSettings.setCopies(1);

        // papersize
        printSettings.setSize(confPrint.papersize);

        // border
        printSettings.setBorder(1);

        // color mode
        printSettings.setColor(1);

        // spot color filter
        printSettings.setSpotcolorFilter(4294967295L);

        // input bin
        printSettings.setInputBin(39);

        // set default value, if confPages.papersize is invalid.
        if(printSettings.getSize()== 65535) {
            // A configured size of 65535 falls back to the first listed size. sizeinfo is known to
            // be non-empty from the check above.
            printSettings.setSize(capPrint.sizeinfo[0].papersizeID);
        }

        try {
            // set default value, if border is valid.
            if(printSettings.getBorder() != 65535) {
                printSettings.setBorder(1);
            }

            // set default value, if color mode is valid.
            if(printSettings.getColor() != 65535) {
                printSettings.setColor(1);
            }
        }catch(Exception e) {
            Mes.e(e.toString());

            // If anything above throws, border and color are both marked 65535.
            printSettings.setBorder(65535);
            printSettings.setColor(65535);
        }

        return ret;
    }

    /**
     * Return the Printing Setting for PICT Printing.
     *
     * @return PrintSettings.
     */
    public LfPrintSettings getImgPrintSettings() {
        return mImgPrintSettings;
    }

    /**
     * Return the Printing Setting for PDF Printing.
     *
     * @return pdfSettings.
     */
    public LfPrintSettings getDocPrintSettings() {
        return mDocPrintSettings;
    }


    // #/PRINTER Public methods. --------------------------------------------------------------

    /**
     * <p>
     * Parse Capability for LFPrinter
     * </p>
     *
     * @retval 0       OK
     * @retval -5      cap file exists but has bad data.
     */
    public int parseCapabilities() {

        // decide protocols before parse.
        setProtocols();

        // reset parsed flags.
        mXmlCapEisParsed = false;
        // All parsed flags are cleared so that the checks at the end of this method reflect only
        // this run.
        mXmlConfDeviceParsed = false;
        mXmlCapDeviceParsed = false;
        mXmlConfPrintParsed = false;
        mXmlCapPrintParsed = false;

        // parse capabilities.
        parseXmlCapPrintIfNecessary(2);
        parseXmlCapDeviceIfNecessary();
        parseXmlCapEisIfNecessary();
        parseXmlConfPrintIfNecessary(2);
        parseXmlConfDeviceIfNecessary();

        // -5 rejects the printer when print capabilities did not parse or list no input bins.
        if ((mXmlCapPrintParsed == false) || (getCapPrint().availableInputBinSettings == null)) {
            Mes.e("LFP Not Support");
            return -5;
        } else {
            // A printer passes only if it offers input bin id 39 and media id 27. Both flags are
            // checked together with the four parsed flags at the end.
            boolean flagRollFeeder = false;
            for (int inputBinId : getCapPrint().availableInputBinSettings) {
                if (inputBinId == 39) {
                    flagRollFeeder = true;
                    break;
                }
            }

            boolean flagFRonly = false;
            for (int mediaId : getCapPrint().availableMediaSettings) {
                if (mediaId == 27) {
                    flagFRonly = true;
                    break;
                }
            }

            // MEMO, exist current capdevice?
            if ((getCapDevice() != null)) {
                // Empty or missing pdrID and hriID become "0" on the shared capability object.
                // This happens before the final check, so the change stays even when -5 is
                // returned.
                if ((getCapDevice().pdrID == null) || (getCapDevice().pdrID.equals(""))) {
                    getCapDevice().pdrID = "0";
                }
                if ((getCapDevice().hriID == null) || (getCapDevice().hriID.equals(""))) {
                    getCapDevice().hriID = "0";
                }
            } else {
                // Missing device capabilities also mean -5, even when print capabilities parsed.
                return -5;
            }

            // EIS capabilities are parsed but not required here. Every other XML must have parsed.
            if ((!mXmlCapPrintParsed || !mXmlConfPrintParsed || !mXmlCapDeviceParsed || !mXmlConfDeviceParsed)
                    || !flagRollFeeder || !flagFRonly
                    ) {
                return -5;
            }

        }

        return 0;
    }

    /**
     * Gets the paper size of long paper.
     *
     * @param bin bin number of the input bin
     * @return width paper size w/m
     */
    public long getPaperSizeWidth(int bin) {
        // This queries the printer on every call, through the same monitor class that backs
        // getStatus, which refuses the main thread.
        LfpStatusMonitor sm = new LfpStatusMonitor(getIpAddress(), getProtocolGettingStatus(), -1);
        sm.getStatus();
        CLSSStatusResponsePrint response = sm.getStatusPrintResponse();

        // 0 doubles as unknown: no status, no bin list, or no matching bin.
        if ((response == null) || (response.bininfo_number == null)) {
            return 0L;
        }

        int i;
        // bin is matched against the bin numbers reported in the status, not used as an array
        // position. The width is read from the parallel array at the matched slot.
        for (i = 0; i < response.bininfo_number.length; i++) {
            if (response.bininfo_number[i] == bin) {
                break;
            }
        }

        if (i == response.bininfo_number.length) {
            Mes.d("");
            return 0L;
        }

        return response.bininfo_current_papersize_width[i];
    }

    /**
     * Get the status response of print engine synchronously.
     *
     * @return CLSSResponseStatusPrint instance which holds status of print engine.
     */
    public CLSSStatusResponsePrint getStatusResponsePrint() {
        LfpStatusMonitor sm = new LfpStatusMonitor(getIpAddress(), getProtocolGettingStatus());
        sm.getStatus();
        return sm.getStatusPrintResponse();
    }

    /**
     * Set the print resolution.
     *
     * @param printSettings the print settings
     */
    public void setResolution(LfPrintSettings printSettings) {

        printSettings.setResolution(1);

    }


    /**
     * Set the width of long paper with the plain paper.
     *
     * @param printSettings the print settings
     * @return the result
     */
    public boolean setRollPaperWidthIfNeed(LfPrintSettings printSettings) {

        int bin = 0;
        int indexTarget = 0;

        // Only bin ids 39 and 40 get a width. Any other bin returns true and leaves the settings
        // untouched.
        if ((printSettings.getInputBin() == 39)
                || (printSettings.getInputBin() == 40)) {

            // The settings hold a bin id, but the status is keyed by bin number, so the id is
            // first mapped through inputbininfo.
            for (indexTarget = 0; indexTarget < getCapPrint().inputbininfo.length; indexTarget++) {

                if (getCapPrint().inputbininfo[indexTarget].getInputbinid() == printSettings.getInputBin()) {

                    break;
                }
            }

            if (indexTarget == getCapPrint().inputbininfo.length) {
                Mes.d("");
                return false;
            }

            bin = getCapPrint().inputbininfo[indexTarget].getInputbin();

            long width = getPaperSizeWidth(bin);

            // A width of 0 or less means the status gave no width for this bin. The previous roll
            // width is kept and false is returned.
            if (width <= 0) {
                return false;
            }

            printSettings.setRollPaperWidth(width);
        }
        return true;
    }

    /**
     * The media list is not updated for LFP printers.
     *
     * @return result (0:success)
     */
    public int updateMediaList() {
        return 0;
    }

    private List<Integer> convertToList(int[] srcArray) {
        if (srcArray == null || srcArray.length == 0) {
            return null;
        }

        List<Integer> list = new ArrayList<>();
        for (int src : srcArray) {
            list.add(src);
        }
        return list;
    }

    private void setProtocols() {
        setProtocolPrinting(LfProtocolType.getProtocolPrinting(getDeviceId()));
        setProtocolScanning(LfProtocolType.getProtocolScanning(getDeviceId()));
    }

    /**
     * Gets printer status described as PrinterStatus instance.
     * This function must not be called on the main thread.
     *
     * @return PrinterStatus instance
     * @throws IllegalStateException          if this call on the main UI thread.
     */
    @Override
    public PrinterStatus getStatus() {
        // Comparing myLooper() with the main looper detects the UI thread. A thread without a
        // looper gets null and passes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("This method must not be called on the main thread");
        }

        LfpStatusMonitor sm = new LfpStatusMonitor(getIpAddress(), getProtocolGettingStatus());
        return sm.getStatus();
    }

    /**
     * <p>
     * Get selectable setting list.
     * </p>
     *
     * @param settingType the setting type
     * @param isImg       the is img
     * @return the available print settings
     */
    public LfSettingList getAvailablePrintSettings(Context context, int settingType, boolean isImg) {
        return getAvailablePrintSettings(context, settingType, isImg, 65535, false);
    }


    public boolean hasCapabilityCopies() {

        boolean ret = true;

        // 65535 in the first job copies entry means copies cannot be set.
        if (mCapPrint.setJobCapabilityInfo.jobcopies[0] == 65535) {
            ret = false;
        }
        return ret;
    }

    public boolean hasHdd() {
        return mCapDevice.flg_hdd;
    }

    /**
     * Gets the available print settings.
     *
     * @param settingType          the setting type
     * @param isImg                the is img
     * @param setting_target_value the setting target value
     * @param isExistAutoSetting   the is exist auto setting
     * @return the availableprint settings, selected index
     */
    public LfSettingList getAvailablePrintSettings(Context context, int settingType, boolean isImg, int setting_target_value, boolean isExistAutoSetting) {

        if (getCapPrint() == null) {
            return null;
        }

        LfSettingList availableSettings = new LfSettingList(settingType);

        ArrayList<Integer> idlist = getSettingList(settingType, isImg);

        if (idlist == null) {
            return null;
        }

        // The pseudo sizes go at the front of the id list so their positions match the first one
        // or two entries of list_pscale. 61439 is added only for documents when isExistAutoSetting
        // is set.
        if (settingType == 0) {
            idlist.add(0, 61438);

            if (isImg == false && isExistAutoSetting == true) {
                idlist.add(1, 61439);
            }
        }

        LfPrintSettings target;

        if (isImg) {
            target = getImgPrintSettings();
        } else {
            target = getDocPrintSettings();
        }

        // Get the current setting
        int selected = -1;

        try {
            if (settingType == 0) {

                // 65535 means use the stored setting. Any other value counts as a candidate, but
                // for input bin and border the candidate is ignored. The stored size, bin and
                // border are reconciled instead, and idlist is narrowed in place to what stays
                // selectable.
                if (setting_target_value == 65535) {
                    selected = target.getSize();
                } else {
                    selected = setting_target_value;
                }

            } else if (settingType == 9) {

                if (setting_target_value == 65535) {
                    selected = target.getInputBin();
                } else {
                    selected = getDefaultInputBinSettingLf(target.getSize(), target.getInputBin(), idlist);
                }

            } else if (settingType == 2) {

                if (setting_target_value == 65535) {
                    selected = target.getBorder();
                } else {
                    selected = getDefaultBorderSettingLf(target.getInputBin(), target.getBorder(), idlist);
                }

            } else if (settingType == 3) {
                if (setting_target_value == 65535) {
                    selected = target.getColor();
                } else {
                    selected = setting_target_value;
                }
            } else {
                selected = -1;
            }
        } catch (Exception e) {
            // Any failure while reconciling, such as a stored size or bin missing from the
            // capabilities, yields null rather than a partial list.
            Mes.e(e.toString());
            return null;
        }

        // Set the ui string
        ArrayList<String> uiStrings = new ArrayList<String>();

        // Get the string list from resource file.
        String[] str_list = null;

        if (settingType == 0) {
            str_list = LfSettingUtil.getStringList(context, "list_pscale");
        } else if (settingType == 9) {
            str_list = LfSettingUtil.getStringList(context, "list_pinputbin");
        } else if (settingType == 2) {
            str_list = LfSettingUtil.getStringList(context, "list_pborder");
        } else if (settingType == 3) {
            str_list = LfSettingUtil.getStringList(context, "list_pcolormode");
        }

        int num = 0;
        String tmp = null;
        boolean found = false;

        // If the target is paper size, we must add string "Small" and "Auto".
        if (settingType == 0) {

            // str_list is read by position, so the first one or two resource entries must be the
            // fixed size items, in the same order as 61438 and 61439 in idlist.
            tmp = str_list[num++];
            uiStrings.add(tmp);

            if ((isImg == false) && (isExistAutoSetting == true)) {

                tmp = str_list[num++];
                uiStrings.add(tmp);
            }
        }

        // UI indexes continue after the fixed items added above.
        int cnt = num;

        // initialize if the string is not static.
        for (int i = num; i < idlist.size(); i++) {
            try {
                tmp = LfSettingUtil.convertClssid2Uistring(context, settingType, idlist.get(i), isImg);
            } catch (Exception e) {
                Mes.e("");
                tmp = null;
            }
            // Ids with no UI string are left out and do not advance cnt, so selectedId counts only
            // the entries shown.
            if (tmp != null) {
                uiStrings.add(tmp);
                // The Integer from the list is unboxed against the int selected, so this compares
                // values, not references.
                if (idlist.get(i) == selected) {
                    availableSettings.selectedId = cnt;
                    found = true;
                }
                cnt++;
            }
        }

        availableSettings.uiStrings = uiStrings;

        if (settingType == 0) {
            // The loop skipped the pseudo sizes, so their selection is set here by fixed position:
            // 0 for 61438 and 1 for 61439.
            if (selected == 61438) {
                availableSettings.selectedId = 0;
                found = true;
            } else if (selected == 61439) {
                availableSettings.selectedId = 1;
                found = true;
            }
        }

        // Null is returned when nothing is shown or the current value is not among the shown
        // entries. A non-null result therefore always has a selectedId set by this method.
        if ((availableSettings.uiStrings.size() == 0) || !found) {
            Mes.e("err : type = " + settingType + "list num = " + availableSettings.uiStrings.size());
            availableSettings = null;
        }

        return availableSettings;
    }

    private ArrayList<Integer> getSettingList(int setting_type, boolean isImg) {

        CLSSCapabilityResponsePrint capPrint = getCapPrint();

        if (capPrint == null) {
            return null;
        }

        ArrayList<Integer> idlist = new ArrayList<Integer>();

        int num = 0;

        if (setting_type == 0) {

            for (num = 0; num < capPrint.sizeinfo.length; num++) {
                idlist.add(capPrint.sizeinfo[num].papersizeID);
            }

        } else if (setting_type == 9) {

            for (num = 0; num < capPrint.availableInputBinSettings.length; num++) {
                idlist.add(capPrint.availableInputBinSettings[num]);
            }
        } else if (setting_type == 2) {
            // Border choices are always the fixed ids 1 and 2, not read from the capabilities.
            // getDefaultBorderSettingLf may later reduce them to 1 alone.
            idlist.add(1);
            idlist.add(2);

        } else if (setting_type == 3) {
            for (num = 0; num < capPrint.availableColorSettings.length; num++) {
                idlist.add(capPrint.availableColorSettings[num]);
            }
        } else {
            idlist = null;
        }

        // An empty list is reported as null, which callers treat as no selectable values.
        if (idlist == null || idlist.size() == 0) {
            idlist = null;
        }

        return idlist;
    }

    /**
     * This returns the position of the paper size id in sizeinfo. An unlisted id throws, which
     * reaches the callers' catch blocks through getDefaultInputBinSettingLf.
     */
    private int getSizeID(int paperSizeId) throws Exception {

        int num = 0;

        for (num = 0; num < getCapPrint().sizeinfo.length; num++) {
            if (getCapPrint().sizeinfo[num].papersizeID == paperSizeId) {
                break;
            }
        }

        if (num == getCapPrint().sizeinfo.length) {
            throw new Exception();
        }

        return num;
    }

    @Override
    public int getImgPrintCopies() {
        return getImgPrintSettings().getCopies();
    }

    @Override
    public int getImgPrintPaperSize() {
        return getImgPrintSettings().getSize();
    }

    @Override
    public int getImgPrintBorder() {
        return getImgPrintSettings().getBorder();
    }

    @Override
    public int getImgPrintColor() {
        return getImgPrintSettings().getColor();
    }

    @Override
    public int getImgPrintQuality() {
        return getImgPrintSettings().getQuality();
    }

    @Override
    public int getImgPrintInputBin() {
        return getImgPrintSettings().getInputBin();
    }

    @Override
    public void setImgPrintCopies(int value) {
        getImgPrintSettings().setCopies(value);
    }

    @Override
    public void setImgPrintPaperSize(int value) {
        getImgPrintSettings().setSize(value);
    }

    @Override
    public void setImgPrintBorder(int value) {
        getImgPrintSettings().setBorder(value);
    }

    @Override
    public void setImgPrintColor(int value) {
        getImgPrintSettings().setColor(value);
    }

    @Override
    public void setImgPrintQuality(int value) {
        getImgPrintSettings().setQuality(value);
    }

    @Override
    public void setImgPrintInputBin(int value) {
        getImgPrintSettings().setInputBin(value);
    }

    @Override
    public int getDocPrintCopies() {
        return getDocPrintSettings().getCopies();
    }

    @Override
    public int getDocPrintPaperSize() {
        return getDocPrintSettings().getSize();
    }

    @Override
    public int getDocPrintBorder() {
        return getDocPrintSettings().getBorder();
    }

    @Override
    public int getDocPrintColor() {
        return getDocPrintSettings().getColor();
    }

    @Override
    public int getDocPrintQuality() {
        return getDocPrintSettings().getQuality();
    }

    @Override
    public int getDocPrintInputBin() {
        return getDocPrintSettings().getInputBin();
    }

    @Override
    public void setDocPrintCopies(int value) {
        getDocPrintSettings().setCopies(value);
    }

    @Override
    public void setDocPrintPaperSize(int value) {
        getDocPrintSettings().setSize(value);
    }

    @Override
    public void setDocPrintBorder(int value) {
        getDocPrintSettings().setBorder(value);
    }

    @Override
    public void setDocPrintColor(int value) {
        getDocPrintSettings().setColor(value);
    }

    @Override
    public void setDocPrintQuality(int value) {
        getDocPrintSettings().setQuality(value);
    }

    @Override
    public void setDocPrintInputBin(int value) {
        getDocPrintSettings().setInputBin(value);
    }

    public long[] getCapInputBinMarginBorder(int index) {
        return getCapPrint().inputbininfo[index].getMargin_border();
    }

    public int[] getCapInputBinMarginBorderless(int index) {
        return getCapPrint().inputbininfo[index].getMargin_borderless();
    }

    public int getCapInputBin(int index) {
        return getCapPrint().inputbininfo[index].getInputbin();
    }

    public int getCapInputBinId(int index) {
        return getCapPrint().inputbininfo[index].getInputbinid();
    }

    public int getCapInputBinLength() {
        return getCapPrint().inputbininfo.length;
    }

    public long[] getCapPaperSizeCustomWidth(int index) {
        return getCapPrint().inputbininfo[index].getPapersize_custom_width();
    }

    public long[] getCapPaperSizeCustomHeight(int index) {
        return getCapPrint().inputbininfo[index].getPapersize_custom_height();
    }

    public long[] getCapPaperSizeCustomHeightRecommented(int index) {
        return getCapPrint().inputbininfo[index].getPapersize_custom_height_recommended();
    }

    @Override
    public List<Integer> getAvailablePrintSizeSettings() {
        CLSSCapabilityResponsePrint capPrint = getCapPrint();
        return capPrint != null ? convertToList(capPrint.availableSizeSettings) : null;
    }

    @Override
    public List<CLSSPaperSizeInfo> getAvailablePrintSizeDetails() {
        return Arrays.asList(getCapPrint().sizeinfo);
    }

    /**
     * <p>
     * Set Size for Trimming Setting.
     * </p>
     * <p>
     * In order to save Inputbin settings with this paper size, it may happen that inputbin settings
     * are changed due to the change of paper size.
     * </p>
     *
     * @param printer LFPrinter instance to set
     * @param context application context.
     * @param size    Paper Size
     * @retval false failed to set
     */
    public static boolean applyTrimmingSize(Context context, IjLfPrinter printer, int size) {
        if (context == null || printer == null || size < 0) {
            throw new IllegalArgumentException();
        }

        // The previous image size is restored if the new size cannot be presented as a selectable
        // list, so a rejected size is never saved.
        int previousSize = printer.getImgPrintPaperSize();
        printer.setImgPrintPaperSize(size);

        LfSettingList settingList = printer.getAvailablePrintSettings(context, 0, true);

        if (settingList == null) {
            // failed
            printer.setImgPrintPaperSize(previousSize);
            return false;
        }

        // Only after the size is accepted are the image and document bins reconciled and the
        // printer saved. This is why the input bin may change along with the size.
        printer.fixInputbinConflictedSettings();

        // save
        PrinterManager pm = new PrinterManager(context);
        pm.savePrinter(printer);

        return true;
    }

    public void fixInputbinConflictedSettings() {
        // reset the input bin if it conflicts with the paper size.
        int paperSize = getImgPrintPaperSize();
        int inputBin = getImgPrintInputBin();
        // An unset bin (65535) is left alone. If reconciliation throws, the bin keeps its value.
        // The narrowed choice list is discarded and only the returned bin is kept.
        if (inputBin != 65535) {
            try {
                inputBin = getDefaultInputBinSettingLf(paperSize, inputBin, getSettingList(9, true));
                setImgPrintInputBin(inputBin);
            } catch (Exception e) {
                Mes.e("");
            }
        }
        paperSize = getDocPrintPaperSize();
        inputBin = getDocPrintInputBin();
        if (inputBin != 65535) {
            try {
                inputBin = getDefaultInputBinSettingLf(paperSize, inputBin, getSettingList(9, false));
                setDocPrintInputBin(inputBin);
            } catch (Exception e) {
                Mes.e("");
            }
        }
    }

    private int getDefaultBorderSettingLf(int inputBin, int border, ArrayList<Integer> idList) throws Exception {
        if (idList == null) {
            throw new Exception("input idList is null");
        }

        CLSSInputbinInfo[] inputInfo = getCapPrint().inputbininfo;
        int index = CLSSUtility.CLSSSearchInputbinInfoIndexByInputbinId(inputInfo, inputBin);

        // 65535 from the search means the bin id is not in inputbininfo.
        if (index == 65535) {
            throw new Exception("setting bin is not available");
        }

        // A first borderless margin of 0 is taken as no borderless support for this bin. The
        // choices shrink to id 1 alone and the border returned is forced to 1.
        if (inputInfo[index].getMargin_borderless()[0] == 0) {
            idList.clear();
            border = 1;
            idList.add(0, border);
            Mes.d("Borderless turn OFF");
        }

        return border;
    }

    private int getDefaultInputBinSettingLf(int psize, int inputbin, ArrayList<Integer> idList) throws Exception {
        int ret = 0;

        if (idList == null) {
            throw new Exception("input idList is null");
        }

        // For 61439 the bin and the choice list are returned unchanged.
        if (psize == 61439) {
            return inputbin;
        } else if (psize == 61438) {
            // For 61438 only bin ids 39 and 40 remain valid, and any other stored bin falls back
            // to 39. remove(Integer.valueOf(...)) removes by value, not by index, so ids 37 and 2
            // are taken out of the choices wherever they sit.
            if ((inputbin != 39) && (inputbin != 40)) {
                Mes.d("InputbinId change ROLL_01");
                inputbin = 39;
            }
            idList.remove(Integer.valueOf(37));
            idList.remove(Integer.valueOf(2));
            ret = inputbin;
        } else {
            // For a real size, the size entry lists the bin numbers it accepts. The stored bin id
            // is converted to its bin number to test membership. If the bin is not accepted, bin
            // id 39 is used instead.
            int indexSize = getSizeID(psize);
            int[] list = getCapPrint().sizeinfo[indexSize].getAvailableinputbin();
            CLSSInputbinInfo[] inputInfo = getCapPrint().inputbininfo;
            int bin = CLSSUtility.CLSSConvertInputbinId2Inputbin(inputInfo, inputbin);

            if (bin == 65535) {
                throw new Exception("setting bin is not available");
            }

            // is inputbin supported?
            boolean isEnable = false;

            for (int target : list) {
                if (target == bin) {
                    isEnable = true;
                    break;
                }
            }

            if (isEnable) {
                ret = inputbin;
            } else {
                ret = 39;
            }

            // The choices are rebuilt from the bins this size accepts, each converted back to a
            // bin id. A 65535 entry or a bin that cannot be converted ends the list, and any
            // entries after it are ignored.
            idList.clear();

            for (int target : list) {
                if (target == 65535) {
                    break;
                }
                int converted = CLSSUtility.CLSSConvertInputbin2InputbinId(inputInfo, target);
                if (converted != 65535) {
                    idList.add(converted);
                } else {
                    break;
                }
            }
        }

        Mes.d("idList inputbin : " + idList);

        return ret;
    }

    /**
     * Return the Index which is corresponding to Inputbin ID.
     *
     * @param printSettings store the paper setting information.
     * @return Index which is corresponding to Input bin information. If there is no corresponding information, return 65535.
     */
    public int getInputBinIndex(LfPrintSettings printSettings) {

        int num = 0;

        for (num = 0; num < getCapPrint().inputbininfo.length; num++) {
            if (getCapPrint().inputbininfo[num].getInputbinid() == printSettings.getInputBin()) {
                break;
            }
        }

        if (num == getCapPrint().inputbininfo.length) {
            Mes.e("");
            return 65535;
        }

        return num;
    }

    private int applyDefaultScanSettings() {
        setScanType(0);
        setScanColor(0);

        // Book and ADF sizes depend only on isLetterModel. This method always reports 0.
        final boolean letterModel = isLetterModel();
        setScanPaperSizeForBook(letterModel
                ? 13
                : 11);
        setScanPaperSizeForAdf(letterModel
                ? 1
                : 0);

        setScanDuplex(0);

        setScanFormat(0);

        return 0;
    }

    /**
     * Fetches the latest Capabilities from the current printer.
     * The fetched data will be parsed and set to properties of {@code IjLfPrinter}.
     * This operation requires one or more seconds depending on the implementation and status of the printer.
     *
     * @param isSavingXml true if caller wants this API to save the fetched XML data
     *                    (save XML data to a file is implementation specific)
     * @return result of the fetching Capabilities
     * @retval 0 successfully fetched
     * @see IjPrinter#fetchCapabilities(boolean)
     */
    @Override
    public int fetchCapabilities(boolean isSavingXml) {
        int ret = super.fetchCapabilities(isSavingXml);
        if (ret != 0) {
            return ret;
        }

        // Scan capabilities are fetched only while the scanner type is still -1. Once it is set,
        // later refreshes do not query the scanner again.
        if (hasScanCapability()) {
            // already set.
            return 0;
        }

        ScanCapabilitiesFetcher fetcher = new ScanCapabilitiesFetcher(
                getProtocolGettingStatus(),
                getIpAddress(), getModelName()
        );

        // A non-zero result here is returned even though the print capabilities were fetched
        // successfully.
        ret = fetcher.fetchCapability(32);

        if (ret == 0) {
            Mes.v("scan capability was fetched." + fetcher.getScannerType());
            setScannerType(fetcher.getScannerType());
        }

        return ret;
    }

    private boolean hasScanCapability() {
        return super.getScannerType() != -1;
    }

    /**
     * User selectable Printing Setting list class.
     * <p>
     * This list wrap impelement and user interface.
     * <LI>getAvailablePrintSettings()</LI>
     * <LI>getSelectedUIString()</LI>
     * <LI>getSelectedCLSSid()</LI>
     * </p>
     */
    public static class LfSettingList {

        // Type of setting. (Ex: papersize, inputbin, etc.)
        public int type;

        // List of choise (display on UI)
        public ArrayList<String> uiStrings;

        // stored index of current settings. (in the uiStrings ArrayList)
        public int selectedId;

        /**
         * Instantiates a new LFP printer setting list.
         *
         * @param type The type
         */
        public LfSettingList(int type) {
            this.type = type;
            this.uiStrings = new ArrayList<String>();
            this.selectedId = -1;
        }

        /**
         * Get the selected UI string.
         *
         * @return the selected UI string
         */
        public String getSelectedUIString() {
            String result = "error";

            // An out-of-range selectedId, including the initial -1, yields "error" instead of
            // throwing.
            try {
                result = this.uiStrings.get(this.selectedId);
            } catch (Exception e) {
                Mes.e(e.toString());
            }
            return result;
        }

        /**
         * Ge the CLSS ID corresponding selected index.
         *
         * @param context the context.
         * @param isImg   the is img
         * @return the selected clss id
         */
        public int getSelectedCLSSid(Context context, boolean isImg) {

            int id = 65535;

            if (context == null) {
                return id;
            }

            // Only the context is checked, so an out-of-range selectedId throws here. A failed
            // conversion returns 65535.
            String str = this.uiStrings.get(this.selectedId);
            Mes.d(str);

            try {
                id = LfSettingUtil.convertUistring2Clssid(context, type, str, isImg);
            } catch (Exception e) {
                Mes.e("");
            }
            Mes.d("id " + id);

            return id;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof LfSettingList)) {
                return false;
            }

            LfSettingList other = (LfSettingList) o;
            // type is not compared. Only the strings and the selected index decide equality.
            if (other.uiStrings == null || this.uiStrings == null) {
                return false;
            }

            if (other.selectedId != this.selectedId) {
                return false;
            }

            if (other.uiStrings.size() != this.uiStrings.size()) {
                return false;
            }

            for (int i = 0; i < this.uiStrings.size(); i++) {
                if (!this.uiStrings.get(i).equals(other.uiStrings.get(i))) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Like equals, this ignores type, so lists with equal strings and index hash the same.
            return (this.uiStrings != null ? uiStrings.hashCode() : -1)
                    ^ this.selectedId;
        }
    }
}
