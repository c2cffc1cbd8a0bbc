package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import android.content.SharedPreferences;

import commonprinter.Printer;

import jp.co.fenrovex.bsd.ad.sdk.core.util.PrinterPreferencesUtil;

/**
 * An IJ printer: its identity, protocols and capabilities. Subclasses add the settings of their
 * category, marked with SaveFunction so that save and load keep them.
 */
public abstract class IjPrinter extends Printer {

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
    }

    public void setXmlCapDevice(String xml) {
        mXmlCapDevice = xml;
    }

    public void setXmlConfPrint(String xml) {
        mXmlConfPrint = xml;
    }

    public void setXmlConfDevice(String xml) {
        mXmlConfDevice = xml;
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
                .apply();
        PrinterPreferencesUtil.save(pref, this);
    }

    /**
     * Fills the printer from what save stored.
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
        mXmlCapPrint = pref.getString(KEY_XML_CAP_PRINT, null);
        mXmlCapDevice = pref.getString(KEY_XML_CAP_DEVICE, null);
        mXmlConfPrint = pref.getString(KEY_XML_CONF_PRINT, null);
        mXmlConfDevice = pref.getString(KEY_XML_CONF_DEVICE, null);
        PrinterPreferencesUtil.load(pref, this);
    }
}
