package jp.co.fenrovex.bsd.ad.sdk.cs.printer;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveFunction;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponseDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinterCapabilityData;
import jp.co.fenrovex.bsd.ad.sdk.core.util.DeliveryPrinterInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/**
 * Photo/document printer: an IjPrinter with image and document print settings.
 */
public class IjCsPrinter extends IjPrinter {

    /** IJ device category of photo/document printers. */
    public static final int IJ_DEVICE_CATEGORY = 1;

    /** Print settings for function "Images". */
    @SaveFunction(key = "img_")
    private CsPrintSettings mImgPrintSettings = new CsPrintSettings();

    /** Print settings for function "Documents". */
    @SaveFunction(key = "doc_")
    private CsPrintSettings mDocPrintSettings = new CsPrintSettings();

    /**
     * Instantiates an empty printer, filled by load.
     */
    public IjCsPrinter() {
        super();
        setIjDeviceCategory(IJ_DEVICE_CATEGORY);
    }

    /**
     * Instantiates the printer that the companion print app shared, and parses its capabilities.
     * @param data the shared data
     * @param baseUrl passed to DeliveryPrinterInfo
     * @param id passed to DeliveryPrinterInfo
     * @throws IllegalArgumentException if data is null or cannot be decoded
     */
    public IjCsPrinter(IjPrinterCapabilityData data, String baseUrl, String id) throws IllegalArgumentException {
        this();
        if (data == null) {
            throw new IllegalArgumentException("invalid parameter");
        }

        DeliveryPrinterInfo info;
        try {
            info = new DeliveryPrinterInfo()
                    .setDencodeParms(data.data, data.parms, baseUrl, id)
                    .excecuteDecode();
        } catch (CLSS_Exception e) {
            throw new IllegalArgumentException("invalid parameter");
        }

        setMacAddress(info.mMacAddress);
        setDeviceId(info.mDeviceId);
        setModelName(Util.parseDeviceId(info.mDeviceId, "MDL"));
        setNickname(info.mNickname);

        setProtocolSearching(info.mProtocolSearching);
        setProtocolGettingStatus(info.mProtocolGettingstatus);
        setProtocolPrinting(info.mProtocolPrinting);
        setProtocolScanning(info.mProtocolScanning);

        setXmlCapPrint(info.mXmlCapPrint);
        setXmlCapDevice(info.mXmlCapDevice);
        setXmlConfPrint(info.mXmlConfPrint);
        setXmlConfDevice(info.mXmlConfDevice);

        parseXmlCapPrintIfNecessary(1);
        parseXmlCapDeviceIfNecessary();
        parseXmlConfPrintIfNecessary(1);
        parseXmlConfDeviceIfNecessary();
    }

    /**
     * Takes the PLI agreement from the device configuration and the PLI support from the device
     * id; what is unknown stays as it was.
     * @return 0
     */
    @Override
    public int applyDefaultDeviceSettings() {
        CLSSConfigurationResponseDevice devConf = getConfDevice();
        if (devConf != null) {
            setPliAgreement(devConf.pli_agreement);
        }
        try {
            setPliSupport(CLSSUtility.hasPLI(getDeviceId()));
        } catch (CLSS_Exception e) {
            // none.
        }
        return 0;
    }

    /**
     * Sets the image and document print settings to one copy, the configured paper size (else the
     * first one the printer offers), its first medium, border 1 and colour 1.
     * @return 0, or -1 without capabilities and configuration, leaving the settings as they were
     */
    @Override
    public int applyDefaultFunctionSettings() {
        CLSSConfigurationResponsePrint confPrint = getConfPrint();
        CLSSCapabilityResponsePrint capPrint = getCapPrint();
        if (confPrint == null || capPrint == null
                || capPrint.sizeinfo.length == 0 || capPrint.mediainfo.length == 0) {
            return -1;
        }
        for (CsPrintSettings settings : new CsPrintSettings[] {mImgPrintSettings, mDocPrintSettings}) {
            settings.setCopies(1);
            settings.setSize(confPrint.papersize != 65535 ? confPrint.papersize : capPrint.sizeinfo[0].papersizeID);
            settings.setMedia(capPrint.mediainfo[0].mediaID);
            settings.setBorder(1);
            settings.setColor(1);
        }
        return 0;
    }

    public CsPrintSettings getImgPrintSettings() {
        return mImgPrintSettings;
    }

    public CsPrintSettings getDocPrintSettings() {
        return mDocPrintSettings;
    }
}
