package jp.co.fenrovex.bsd.ad.sdk.core.util.struct;

/**
 * Constants of the large-format page settings (CNLFPrintsettings).
 */
public final class CNLF_Define {

    /** Paper size type: the image is scaled to the width of the roll. */
    public static final int CNLF_PAPERSIZE_TYPE_ROLLFIT = 0;
    /** Paper size type: the image is printed at its actual size on the roll. */
    public static final int CNLF_PAPERSIZE_TYPE_ACTUAL = 1;
    /** Paper size type: the image is fitted into a standard paper size. */
    public static final int CNLF_PAPERSIZE_TYPE_STANDARD = 2;
    /** Number of paper size types; the value of an unset type. */
    public static final int CNLF_PAPERSIZE_TYPE_MAX = 3;

    private CNLF_Define() {
    }
}
