package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * One ink of a status response.
 */
public class CLSSInkInfo {
    /** ink model name */
    public String model;
    /** ink colour */
    public int color;
    /** ink status */
    public int inkstatus;
    /** ink level */
    public int level;
    /** order of the ink on the printer */
    public int order;
}
