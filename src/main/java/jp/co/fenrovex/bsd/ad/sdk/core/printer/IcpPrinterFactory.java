package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import commonprinter.Printer;

/**
 * The factory class to generate ICPrinter instance.<br>
 */
public class IcpPrinterFactory {

    public interface Factory {
        /**
         * Create a new instance of Printer.
         * @return a new instance.
         */
        Printer create();
    }

    /**
     * The only registered factory for the whole process. setFactory replaces any earlier one.
     */
    private static Factory sFactory;

    private IcpPrinterFactory() {
    }

    public static void setFactory(Factory factory) {
        sFactory = factory;
    }

    /**
     * Create an instance of ICP Printer
     * @return the ICP Printer instance, or null when no factory is set.
     */
    public static Printer createIcpPrinter() {
        // Null without a factory, so PrinterManager cannot load a stored ICP printer and throws.
        return sFactory == null ? null : sFactory.create();
    }
}
