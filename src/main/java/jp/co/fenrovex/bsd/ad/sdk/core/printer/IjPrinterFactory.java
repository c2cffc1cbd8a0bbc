package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinter;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.IjLfPrinter;

/**
 * The factory class to generate an empty IjPrinter of an IJ device category, for load.<br>
 */
public class IjPrinterFactory {

    private IjPrinterFactory() {
    }

    /**
     * Create an empty printer of the IJ device category.
     * @param ijDeviceCategory the category that IjPrinter.save stored
     * @return the printer, or null for an unknown category.
     */
    public static IjPrinter createIjPrinter(int ijDeviceCategory) {
        switch (ijDeviceCategory) {
            case IjCsPrinter.IJ_DEVICE_CATEGORY:
                return new IjCsPrinter();
            case 3:
                return new IjLfPrinter();
            default:
                return null;
        }
    }
}
