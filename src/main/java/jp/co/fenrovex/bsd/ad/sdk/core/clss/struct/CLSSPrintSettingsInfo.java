package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * The print settings of a SetConfiguration command, in CLSS ids. A value of 65535 or
 * Integer.MAX_VALUE (int) or 0xFFFFFFFFL (long) is not set, and is left out of the command.
 * The settings whose meaning the callers do not show are named by their place in set().
 */
public class CLSSPrintSettingsInfo {

    private static final int NOT_SET = 65535;
    private static final long NOT_SET_LONG = 0xFFFFFFFFL;

    public int papersize = NOT_SET; // paper size
    public int mediatype = NOT_SET; // media type
    public int borderlessprint = NOT_SET; // borderless
    public int colormode = NOT_SET; // color mode
    public int duplexprint = NOT_SET; // duplex
    public int printquality = NOT_SET; // print quality
    public int inputbin = NOT_SET; // input bin
    public int papergap = NOT_SET; // paper gap
    public int loadmediatype = NOT_SET; // loaded media type
    public int multitraytype = NOT_SET; // multi-purpose tray type: 1, 2, 3 disc trays
    public int multitraypos = NOT_SET; // multi-purpose tray position
    public int setting12 = NOT_SET;
    public int setting13 = NOT_SET;
    public int setting14 = NOT_SET;
    public int printcolormodeintent = NOT_SET; // print color mode intent
    public int setting16 = NOT_SET;
    public int setting17 = NOT_SET;
    public int setting18 = NOT_SET;
    public long setting19 = NOT_SET_LONG;
    public long setting20 = NOT_SET_LONG;
    public int setting21 = NOT_SET;
    public int setting22 = NOT_SET;
    public int setting23 = NOT_SET;
    public int setting24 = NOT_SET;
    public int setting25 = NOT_SET;
    public int setting26 = NOT_SET;
    public long setting27 = NOT_SET_LONG;
    public long setting28 = NOT_SET_LONG;
    public int imagecorrection = NOT_SET; // image correction
    public int sharpness = NOT_SET; // sharpness
    public int printscaling = NOT_SET; // print scaling
    public int borderlessextension = NOT_SET; // borderless extension
    public long setting33 = NOT_SET_LONG;

    // Large-format settings (lengths in 1/100 mm), set by LfPrintJob.
    public int resolution = NOT_SET; // print resolution
    public long spotcolorfilter = NOT_SET_LONG; // spot color filter
    public long rollpaperwidth = NOT_SET_LONG; // width of the roll
    public long printareawidth = NOT_SET_LONG; // width of the printed image
    public long printareaheight = NOT_SET_LONG; // height of the printed image

    /**
     * Sets all values, in the order of the fields.
     */
    public void set(int papersize, int mediatype, int borderlessprint, int colormode,
            int duplexprint, int printquality, int inputbin, int papergap, int loadmediatype,
            int multitraytype, int multitraypos, int setting12, int setting13, int setting14,
            int printcolormodeintent, int setting16, int setting17, int setting18, long setting19,
            long setting20, int setting21, int setting22, int setting23, int setting24,
            int setting25, int setting26, long setting27, long setting28, int imagecorrection,
            int sharpness, int printscaling, int borderlessextension, long setting33) {
        this.papersize = papersize;
        this.mediatype = mediatype;
        this.borderlessprint = borderlessprint;
        this.colormode = colormode;
        this.duplexprint = duplexprint;
        this.printquality = printquality;
        this.inputbin = inputbin;
        this.papergap = papergap;
        this.loadmediatype = loadmediatype;
        this.multitraytype = multitraytype;
        this.multitraypos = multitraypos;
        this.setting12 = setting12;
        this.setting13 = setting13;
        this.setting14 = setting14;
        this.printcolormodeintent = printcolormodeintent;
        this.setting16 = setting16;
        this.setting17 = setting17;
        this.setting18 = setting18;
        this.setting19 = setting19;
        this.setting20 = setting20;
        this.setting21 = setting21;
        this.setting22 = setting22;
        this.setting23 = setting23;
        this.setting24 = setting24;
        this.setting25 = setting25;
        this.setting26 = setting26;
        this.setting27 = setting27;
        this.setting28 = setting28;
        this.imagecorrection = imagecorrection;
        this.sharpness = sharpness;
        this.printscaling = printscaling;
        this.borderlessextension = borderlessextension;
        this.setting33 = setting33;
    }

    /**
     * @return the names and values of the settings, in turn; a value not set is null
     */
    public Object[] getItems() {
        return new Object[] {
                "papersize", value(papersize),
                "mediatype", value(mediatype),
                "borderlessprint", value(borderlessprint),
                "colormode", value(colormode),
                "duplexprint", value(duplexprint),
                "printquality", value(printquality),
                "inputbin", value(inputbin),
                "papergap", value(papergap),
                "loadmediatype", value(loadmediatype),
                "multitraytype", value(multitraytype),
                "multitraypos", value(multitraypos),
                "setting12", value(setting12),
                "setting13", value(setting13),
                "setting14", value(setting14),
                "printcolormodeintent", value(printcolormodeintent),
                "setting16", value(setting16),
                "setting17", value(setting17),
                "setting18", value(setting18),
                "setting19", value(setting19),
                "setting20", value(setting20),
                "setting21", value(setting21),
                "setting22", value(setting22),
                "setting23", value(setting23),
                "setting24", value(setting24),
                "setting25", value(setting25),
                "setting26", value(setting26),
                "setting27", value(setting27),
                "setting28", value(setting28),
                "imagecorrection", value(imagecorrection),
                "sharpness", value(sharpness),
                "printscaling", value(printscaling),
                "borderlessextension", value(borderlessextension),
                "setting33", value(setting33),
                "resolution", value(resolution),
                "spotcolorfilter", value(spotcolorfilter),
                "rollpaperwidth", value(rollpaperwidth),
                "printareawidth", value(printareawidth),
                "printareaheight", value(printareaheight)
        };
    }

    private static Object value(long value) {
        return value == NOT_SET || value == Integer.MAX_VALUE || value == NOT_SET_LONG ? null : value;
    }
}
