package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import android.content.SharedPreferences;

import commonprinter.Printer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponseDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponseDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPaperSizeInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PrinterPreferencesUtil;

/**
 * An IJ printer: its identity, protocols and capabilities. Subclasses add the settings of their
 * category, marked with SaveFunction so that save and load keep them.
 */
public abstract class IjPrinter extends Printer {

    /** CLSS id of the Letter paper size. */
    private static final int PAPERSIZE_LETTER = 120;

    private static final String KEY_IJ_DEVICE_CATEGORY = "key_ij_device_category";
    private static final String KEY_IP_ADDRESS = "key_ip_address";
    private static final String KEY_MODEL_NAME = "key_model_name";
    private static final String KEY_DEVICE_ID = "key_device_id";
    private static final String KEY_NICKNAME = "key_nickname";
    private static final String KEY_PROTOCOL_SEARCHING = "key_protocol_searching";
    private static final String KEY_PROTOCOL_GETTING_STATUS = "key_protocol_getting_status";
    private static final String KEY_PROTOCOL_PRINTING = "key_protocol_printing";
    private static final String KEY_PROTOCOL_SCANNING = "key_protocol_scanning";
    private static final String KEY_XML_CAP_PRINT = "key_xml_cap_print";
    private static final String KEY_XML_CAP_DEVICE = "key_xml_cap_device";
    private static final String KEY_XML_CONF_PRINT = "key_xml_conf_print";
    private static final String KEY_XML_CONF_DEVICE = "key_xml_conf_device";
    private static final String KEY_PLI_AGREEMENT = "key_pli_agreement";
    private static final String KEY_PLI_SUPPORT = "key_pli_support";
    private static final String KEY_SCANNER_TYPE = "key_scanner_type";

    private int mIjDeviceCategory;
    private String mIpAddress;
    private String mDeviceId;
    private String mModelName;
    private String mNickname;
    private int mProtocolSearching;
    private int mProtocolGettingStatus;
    private int mProtocolPrinting;
    private int mProtocolScanning;

    private String mXmlCapPrint;
    private String mXmlCapDevice;
    private String mXmlConfPrint;
    private String mXmlConfDevice;

    /** Whether the XML above has been parsed into the objects below since it was set. */
    protected boolean mXmlCapPrintParsed;
    protected boolean mXmlCapDeviceParsed;
    protected boolean mXmlConfPrintParsed;
    protected boolean mXmlConfDeviceParsed;
    /** EIS capabilities: this SDK keeps none, so they are never parsed. */
    protected boolean mXmlCapEisParsed;

    protected CLSSCapabilityResponsePrint mCapPrint;
    protected CLSSCapabilityResponseDevice mCapDevice;
    private CLSSConfigurationResponsePrint mConfPrint;
    private CLSSConfigurationResponseDevice mConfDevice;

    private int mPliAgreement = 65535;
    private boolean mPliSupport;

    private String mWiredMacAddress;
    private int mSettingByApMode;
    private String mConnectedApparatusName;

    private final ScanSettings mScanSettings = new ScanSettings();
    private int mScannerType = -1;

    /**
     * Reads the IJ sub-category that save wrote.
     * @param pref the printer's preferences
     * @return the IJ device category, 0 when none is stored
     */
    public static int getIjDeviceCategory(SharedPreferences pref) {
        return pref.getInt(KEY_IJ_DEVICE_CATEGORY, 0);
    }

    public void setIjDeviceCategory(int category) {
        mIjDeviceCategory = category;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public void setIpAddress(String ipAddress) {
        mIpAddress = ipAddress;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public String getModelName() {
        return mModelName;
    }

    public void setModelName(String modelName) {
        mModelName = modelName;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    public void setProtocolSearching(int protocol) {
        mProtocolSearching = protocol;
    }

    public int getProtocolGettingStatus() {
        return mProtocolGettingStatus;
    }

    public void setProtocolGettingStatus(int protocol) {
        mProtocolGettingStatus = protocol;
    }

    public void setProtocolPrinting(int protocol) {
        mProtocolPrinting = protocol;
    }

    public void setProtocolScanning(int protocol) {
        mProtocolScanning = protocol;
    }

    public void setXmlCapPrint(String xml) {
        mXmlCapPrint = xml;
        mXmlCapPrintParsed = false;
    }

    public void setXmlCapDevice(String xml) {
        mXmlCapDevice = xml;
        mXmlCapDeviceParsed = false;
    }

    public void setXmlConfPrint(String xml) {
        mXmlConfPrint = xml;
        mXmlConfPrintParsed = false;
    }

    public void setXmlConfDevice(String xml) {
        mXmlConfDevice = xml;
        mXmlConfDeviceParsed = false;
    }

    public CLSSCapabilityResponsePrint getCapPrint() {
        return mCapPrint;
    }

    public CLSSCapabilityResponseDevice getCapDevice() {
        return mCapDevice;
    }

    public CLSSConfigurationResponsePrint getConfPrint() {
        return mConfPrint;
    }

    public CLSSConfigurationResponseDevice getConfDevice() {
        return mConfDevice;
    }

    public void setPliAgreement(int pliAgreement) {
        mPliAgreement = pliAgreement;
    }

    public void setPliSupport(boolean pliSupport) {
        mPliSupport = pliSupport;
    }

    public void setWiredMacAddress(String wiredMacAddress) {
        mWiredMacAddress = wiredMacAddress;
    }

    public void setSettingByApMode(int settingByApMode) {
        mSettingByApMode = settingByApMode;
    }

    public void setConnectedApparatusName(String connectedApparatusName) {
        mConnectedApparatusName = connectedApparatusName;
    }

    /** @return true if the printer is configured for Letter paper (its scan defaults are Letter) */
    public boolean isLetterModel() {
        return mConfPrint != null && mConfPrint.papersize == PAPERSIZE_LETTER;
    }

    /**
     * Serial numbers are kept encrypted. This record holds none in plain text, so there is nothing
     * to convert.
     */
    public void encryptAllSerialnumber() {
    }

    /**
     * Gets the printer status over the network. It must not be called on the main thread.
     * @return the status, an offline status if the printer cannot be reached, or null
     */
    public PrinterStatus getStatus() {
        return new PrinterStatusMonitor(null, 0, mIpAddress, mProtocolGettingStatus).getStatus();
    }

    /** @return the CLSS ids of the paper sizes the printer offers, or null */
    public List<Integer> getAvailablePrintSizeSettings() {
        if (mCapPrint == null) {
            return null;
        }
        List<Integer> list = new ArrayList<>();
        for (int id : mCapPrint.availableSizeSettings) {
            list.add(id);
        }
        return list;
    }

    /** @return the paper sizes the printer offers, or null */
    public List<CLSSPaperSizeInfo> getAvailablePrintSizeDetails() {
        return mCapPrint == null ? null : Arrays.asList(mCapPrint.sizeinfo);
    }

    public void setScanType(int type) {
        mScanSettings.setType(type);
    }

    public void setScanColor(int color) {
        mScanSettings.setColor(color);
    }

    public void setScanPaperSizeForBook(int paperSize) {
        mScanSettings.setPaperSizeForBook(paperSize);
    }

    public void setScanPaperSizeForAdf(int paperSize) {
        mScanSettings.setPaperSizeForAdf(paperSize);
    }

    public void setScanDuplex(int duplex) {
        mScanSettings.setDuplex(duplex);
    }

    public void setScanFormat(int format) {
        mScanSettings.setFormat(format);
    }

    /** @return the scanner type as ScanCapabilitiesFetcher gives it, -1 until it is known */
    public int getScannerType() {
        return mScannerType;
    }

    public void setScannerType(int scannerType) {
        mScannerType = scannerType;
    }

    /** Parses the print capability XML unless it is parsed already; a parse error leaves it unparsed. */
    protected void parseXmlCapPrintIfNecessary(int version) {
        if (!mXmlCapPrintParsed && mXmlCapPrint != null) {
            try {
                mCapPrint = new CLSSCapabilityResponsePrint(mXmlCapPrint, version);
                mXmlCapPrintParsed = true;
            } catch (CLSS_Exception e) {
                Mes.e(e.toString());
            }
        }
    }

    /** EIS capabilities: this SDK keeps none, so there is nothing to parse. */
    protected void parseXmlCapEisIfNecessary() {
    }

    /** Parses the device capability XML unless it is parsed already. */
    protected void parseXmlCapDeviceIfNecessary() {
        if (!mXmlCapDeviceParsed && mXmlCapDevice != null) {
            try {
                mCapDevice = new CLSSCapabilityResponseDevice(mXmlCapDevice);
                mXmlCapDeviceParsed = true;
            } catch (CLSS_Exception e) {
                Mes.e(e.toString());
            }
        }
    }

    /** Parses the print configuration XML unless it is parsed already. */
    protected void parseXmlConfPrintIfNecessary(int version) {
        if (!mXmlConfPrintParsed && mXmlConfPrint != null) {
            try {
                mConfPrint = new CLSSConfigurationResponsePrint(mXmlConfPrint, version);
                mXmlConfPrintParsed = true;
            } catch (CLSS_Exception e) {
                Mes.e(e.toString());
            }
        }
    }

    /** Parses the device configuration XML unless it is parsed already. */
    protected void parseXmlConfDeviceIfNecessary() {
        if (!mXmlConfDeviceParsed && mXmlConfDevice != null) {
            try {
                mConfDevice = new CLSSConfigurationResponseDevice(mXmlConfDevice);
                mXmlConfDeviceParsed = true;
            } catch (CLSS_Exception e) {
                Mes.e(e.toString());
            }
        }
    }

    /**
     * Fetches the print and device capabilities and configurations from the printer, over the
     * network with its status protocol, and parses them. It takes a few seconds.
     * @param isSavingXml true to keep the fetched XML in this printer, so that save stores it
     * @return 0 on success; -1 the printer could not be reached; -2, -3 or -4 as
     * PrintAndDeviceCapabilitiesFetcher.fetchCapability gives them
     */
    public int fetchCapabilities(boolean isSavingXml) {
        PrintAndDeviceCapabilitiesFetcher fetcher = new PrintAndDeviceCapabilitiesFetcher(0, mProtocolGettingStatus);
        int ret = fetcher.openSocket(null, mIpAddress);
        if (ret != 0) {
            return ret;
        }
        for (int target : new int[] {1, 2, 8, 16}) {
            ret = fetcher.fetchCapability(target);
            if (ret != 0) {
                break;
            }
        }
        fetcher.closeSocket();
        if (ret != 0) {
            return ret;
        }

        try {
            mCapPrint = new CLSSCapabilityResponsePrint(fetcher.getXmlCapPrint(), 1);
            mCapDevice = new CLSSCapabilityResponseDevice(fetcher.getXmlCapDevice());
            mConfPrint = new CLSSConfigurationResponsePrint(fetcher.getXmlConfPrint(), 1);
            mConfDevice = new CLSSConfigurationResponseDevice(fetcher.getXmlConfDevice());
        } catch (CLSS_Exception e) {
            Mes.e(e.toString());
            return -2;
        }
        mXmlCapPrintParsed = mXmlCapDeviceParsed = mXmlConfPrintParsed = mXmlConfDeviceParsed = true;
        if (isSavingXml) {
            mXmlCapPrint = fetcher.getXmlCapPrint();
            mXmlCapDevice = fetcher.getXmlCapDevice();
            mXmlConfPrint = fetcher.getXmlConfPrint();
            mXmlConfDevice = fetcher.getXmlConfDevice();
        }
        return 0;
    }

    // The image and document print settings, in CLSS ids. A category that keeps them overrides
    // these; without them a value reads 65535 (unset) and is not kept.

    public int getImgPrintCopies() {
        return 65535;
    }

    public void setImgPrintCopies(int value) {
    }

    public int getImgPrintPaperSize() {
        return 65535;
    }

    public void setImgPrintPaperSize(int value) {
    }

    public int getImgPrintBorder() {
        return 65535;
    }

    public void setImgPrintBorder(int value) {
    }

    public int getImgPrintColor() {
        return 65535;
    }

    public void setImgPrintColor(int value) {
    }

    public int getImgPrintQuality() {
        return 65535;
    }

    public void setImgPrintQuality(int value) {
    }

    public int getImgPrintInputBin() {
        return 65535;
    }

    public void setImgPrintInputBin(int value) {
    }

    public int getDocPrintCopies() {
        return 65535;
    }

    public void setDocPrintCopies(int value) {
    }

    public int getDocPrintPaperSize() {
        return 65535;
    }

    public void setDocPrintPaperSize(int value) {
    }

    public int getDocPrintBorder() {
        return 65535;
    }

    public void setDocPrintBorder(int value) {
    }

    public int getDocPrintColor() {
        return 65535;
    }

    public void setDocPrintColor(int value) {
    }

    public int getDocPrintQuality() {
        return 65535;
    }

    public void setDocPrintQuality(int value) {
    }

    public int getDocPrintInputBin() {
        return 65535;
    }

    public void setDocPrintInputBin(int value) {
    }

    /**
     * Sets the device settings to the printer's defaults.
     * @return 0 on success, -1 on failure
     */
    public abstract int applyDefaultDeviceSettings();

    /**
     * Sets the settings of each function (image and document printing) to the printer's defaults.
     * @return 0 on success, -1 on failure
     */
    public abstract int applyDefaultFunctionSettings();

    /**
     * Stores the printer: device category 1 (IJ), the IJ sub-category, the fields and the
     * subclass's SaveFunction settings.
     */
    @Override
    public void save(SharedPreferences pref) {
        super.save(pref);
        pref.edit()
                .putInt(KEY_DEVICE_CATEGORY, 1)
                .putInt(KEY_IJ_DEVICE_CATEGORY, mIjDeviceCategory)
                .putString(KEY_IP_ADDRESS, mIpAddress)
                .putString(KEY_MODEL_NAME, mModelName)
                .putString(KEY_DEVICE_ID, mDeviceId)
                .putString(KEY_NICKNAME, mNickname)
                .putInt(KEY_PROTOCOL_SEARCHING, mProtocolSearching)
                .putInt(KEY_PROTOCOL_GETTING_STATUS, mProtocolGettingStatus)
                .putInt(KEY_PROTOCOL_PRINTING, mProtocolPrinting)
                .putInt(KEY_PROTOCOL_SCANNING, mProtocolScanning)
                .putString(KEY_XML_CAP_PRINT, mXmlCapPrint)
                .putString(KEY_XML_CAP_DEVICE, mXmlCapDevice)
                .putString(KEY_XML_CONF_PRINT, mXmlConfPrint)
                .putString(KEY_XML_CONF_DEVICE, mXmlConfDevice)
                .putInt(KEY_PLI_AGREEMENT, mPliAgreement)
                .putBoolean(KEY_PLI_SUPPORT, mPliSupport)
                .putInt(KEY_SCANNER_TYPE, mScannerType)
                .apply();
        PrinterPreferencesUtil.save(pref, this);
    }

    /**
     * Fills the printer from what save stored, and parses the stored XML.
     */
    @Override
    public void load(SharedPreferences pref) {
        super.load(pref);
        mIjDeviceCategory = pref.getInt(KEY_IJ_DEVICE_CATEGORY, mIjDeviceCategory);
        mIpAddress = pref.getString(KEY_IP_ADDRESS, null);
        mModelName = pref.getString(KEY_MODEL_NAME, null);
        mDeviceId = pref.getString(KEY_DEVICE_ID, null);
        mNickname = pref.getString(KEY_NICKNAME, null);
        mProtocolSearching = pref.getInt(KEY_PROTOCOL_SEARCHING, 0);
        mProtocolGettingStatus = pref.getInt(KEY_PROTOCOL_GETTING_STATUS, 0);
        mProtocolPrinting = pref.getInt(KEY_PROTOCOL_PRINTING, 0);
        mProtocolScanning = pref.getInt(KEY_PROTOCOL_SCANNING, 0);
        setXmlCapPrint(pref.getString(KEY_XML_CAP_PRINT, null));
        setXmlCapDevice(pref.getString(KEY_XML_CAP_DEVICE, null));
        setXmlConfPrint(pref.getString(KEY_XML_CONF_PRINT, null));
        setXmlConfDevice(pref.getString(KEY_XML_CONF_DEVICE, null));
        mPliAgreement = pref.getInt(KEY_PLI_AGREEMENT, 65535);
        mPliSupport = pref.getBoolean(KEY_PLI_SUPPORT, false);
        mScannerType = pref.getInt(KEY_SCANNER_TYPE, -1);
        PrinterPreferencesUtil.load(pref, this);
        parseXmlCapPrintIfNecessary(1);
        parseXmlCapDeviceIfNecessary();
        parseXmlConfPrintIfNecessary(1);
        parseXmlConfDeviceIfNecessary();
    }
}
