package jp.co.fenrovex.bsd.ad.sdk.cs.printer;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveFunction;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinterCapabilityData;
import jp.co.fenrovex.bsd.ad.sdk.core.util.DeliveryPrinterInfo;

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
     * Instantiates the printer that the companion print app shared.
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

        DeliveryPrinterInfo info = new DeliveryPrinterInfo()
                .setDencodeParms(data.data, data.parms, baseUrl, id)
                .excecuteDecode();

        setMacAddress(info.mMacAddress);
        setDeviceId(info.mDeviceId);
        setNickname(info.mNickname);

        setProtocolSearching(info.mProtocolSearching);
        setProtocolGettingStatus(info.mProtocolGettingstatus);
        setProtocolPrinting(info.mProtocolPrinting);
        setProtocolScanning(info.mProtocolScanning);

        setXmlCapPrint(info.mXmlCapPrint);
        setXmlCapDevice(info.mXmlCapDevice);
        setXmlConfPrint(info.mXmlConfPrint);
        setXmlConfDevice(info.mXmlConfDevice);
    }

    @Override
    public int applyDefaultDeviceSettings() {
        return 0;
    }

    @Override
    public int applyDefaultFunctionSettings() {
        return 0;
    }

    public CsPrintSettings getImgPrintSettings() {
        return mImgPrintSettings;
    }

    public CsPrintSettings getDocPrintSettings() {
        return mDocPrintSettings;
    }
}
