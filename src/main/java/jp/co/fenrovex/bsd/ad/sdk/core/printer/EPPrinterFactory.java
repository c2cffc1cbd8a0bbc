package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import commonprinter.Printer;

/**
 * The factory class to generate EPPrinter instance.<br>
 */
public class EPPrinterFactory {

    public interface Factory {
        /**
         * Create a new instance of Printer.
         * @return a new instance.
         */
        Printer create(String ipAddress, String macAddress, String modelName);
    }

    /**
     * The only registered factory for the whole process. Calling setFactory again replaces the
     * previous one.
     */
    private static Factory sFactory;

    private EPPrinterFactory() {
    }

    public static void setFactory(Factory factory) {
        sFactory = factory;
    }

    /**
     * Create an instance of EP Printer which is set model name.
     * @return the EP Printer instance, or null when no factory is set.
     */
    public static Printer createEPPrinter(String ipAddress, String macAddress, String modelName) {
        // With no factory set this returns null, and PrinterManager then throws
        // IllegalStateException when it loads a stored EP printer.
        return sFactory == null ? null : sFactory.create(ipAddress, macAddress, modelName);
    }
}
