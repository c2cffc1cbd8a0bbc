package jp.co.fenrovex.bsd.ad.sdk.core.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;

/**
 * Decodes the printer record that the companion print app shares (IjPrinterCapabilityData).
 * The record is plain: parms "plain" and data in java.util.Properties text with the keys
 * mac_address, device_id, nickname, protocol_searching, protocol_getting_status,
 * protocol_printing, protocol_scanning, xml_cap_print, xml_cap_device, xml_conf_print and
 * xml_conf_device (stubs/jp/co/fenrovex/bsd/ad/pixmaprint/shared-printer.md).
 */
public class DeliveryPrinterInfo {

    /** The only record format known. */
    public static final String FORMAT_PLAIN = "plain";

    public String mMacAddress;
    public String mDeviceId;
    public String mNickname;
    public int mProtocolSearching;
    public int mProtocolGettingstatus;
    public int mProtocolPrinting;
    public int mProtocolScanning;
    public String mXmlCapPrint;
    public String mXmlCapDevice;
    public String mXmlConfPrint;
    public String mXmlConfDevice;

    private String mData;
    private String mParms;

    /**
     * Sets the record to decode. The plain format needs neither the receiver's base URL nor its id.
     */
    public DeliveryPrinterInfo setDencodeParms(String data, String parms, String baseUrl, String id) {
        mData = data;
        mParms = parms;
        return this;
    }

    /**
     * Decodes the record into the public fields.
     * @throws CLSS_Exception if the record is missing, of another format, malformed or has no MAC address
     */
    public DeliveryPrinterInfo excecuteDecode() throws CLSS_Exception {
        if (mData == null || !FORMAT_PLAIN.equals(mParms)) {
            throw new CLSS_Exception("unknown printer record");
        }
        Properties p = new Properties();
        try {
            p.load(new StringReader(mData));
            mProtocolSearching = Integer.parseInt(p.getProperty("protocol_searching", "0"));
            mProtocolGettingstatus = Integer.parseInt(p.getProperty("protocol_getting_status", "0"));
            mProtocolPrinting = Integer.parseInt(p.getProperty("protocol_printing", "0"));
            mProtocolScanning = Integer.parseInt(p.getProperty("protocol_scanning", "0"));
        } catch (IOException | IllegalArgumentException e) {
            throw new CLSS_Exception(e.toString());
        }
        mMacAddress = p.getProperty("mac_address");
        if (mMacAddress == null) {
            throw new CLSS_Exception("no MAC address");
        }
        mDeviceId = p.getProperty("device_id");
        mNickname = p.getProperty("nickname");
        mXmlCapPrint = p.getProperty("xml_cap_print");
        mXmlCapDevice = p.getProperty("xml_cap_device");
        mXmlConfPrint = p.getProperty("xml_conf_print");
        mXmlConfDevice = p.getProperty("xml_conf_device");
        return this;
    }
}
