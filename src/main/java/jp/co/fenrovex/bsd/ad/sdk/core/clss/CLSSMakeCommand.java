package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSCancelJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSEndJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSGetStatusParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSModeShiftParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSendDataParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetConfigurationWithoutStartJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetJobConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetPageConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStartJobParam;

/**
 * Makes the CLSS commands sent to a printer.
 * <p>
 * <b>CLSS wire format.</b> This is its one description, shared by this class, the response
 * parsers ({@link CLSSResponseCommon}, {@link CLSSStatusResponsePrint}) and the printer stand-in
 * ({@code stubs/fakeprinter}). The text is plain XML in {@code CoreSpec.DEFAULT_CHARSET} (UTF-8).
 * <p>
 * A command is one document with the root {@code cmd}, whose attribute {@code name} names the
 * command, and one child element a parameter. Its closing {@code </cmd>} ends it on a stream.
 * A parameter whose value is null is left out.
 * <pre>{@code
 * <?xml version="1.0" encoding="UTF-8"?><cmd name="GetStatus"><serviceType>0</serviceType><jobID>00000002</jobID></cmd>
 * }</pre>
 * A response is one document with the root {@code res}. Its child elements are the items below;
 * a missing number reads as 65535 ("not specified"), a missing text as null.
 * <ul>
 * <li>{@code operationID}: the response's operation, from the table below.</li>
 * <li>{@code response}: 1 accepted, 2 refused; {@code responseDetail}: why.</li>
 * <li>{@code jobID}: the job it is about, eight digits.</li>
 * <li>{@code serviceType}: in a capability or configuration response, the service asked for.</li>
 * </ul>
 * <pre>{@code
 * <?xml version="1.0" encoding="UTF-8"?><res><operationID>14</operationID><response>1</response>
 * <status>3</status><statusDetail>2</statusDetail><support_codeID>1300</support_codeID>
 * <ink model="BK-1" color="1" inkstatus="0" level="80" order="1"/>
 * <battery level="3"><status>1</status><status>2</status></battery></res>
 * }</pre>
 * <table>
 * <caption>Commands</caption>
 * <tr><th>name</th><th>parameters</th><th>operationID</th><th>response items</th></tr>
 * <tr><td>GetStatus</td><td>serviceType, jobID</td><td>14</td>
 * <td>status, statusDetail, support_codeID, an {@code ink} element per ink (attributes model, color,
 * inkstatus, level, order; none when unknown), a {@code battery} element when there is one
 * (attribute level, a {@code status} child per battery status)</td></tr>
 * <tr><td>PowerOff</td><td>-</td><td>26</td><td>-</td></tr>
 * <tr><td>ResumeError</td><td>-</td><td>28</td><td>-</td></tr>
 * <tr><td>SetConfigurationWithoutStartJob</td><td>papersize, mediatype</td><td>30</td><td>-</td></tr>
 * <tr><td>StartJob</td><td>serviceType, hostEnvID, jobID (asked for), bidi, keyMisdetection,
 * forcepmdetection, uuid (the job's token), applicationID, jobExecutionMode, jobExecutionTiming,
 * box, jkey1, jobName, userName, computerName</td><td>8</td><td>jobID (given)</td></tr>
 * <tr><td>SetJobConfiguration</td><td>jobID, dateTime, deviceSideGuide, mediaDetec, mismatchMode,
 * jobCopies</td><td>24</td>
 * <td>jobID</td></tr>
 * <tr><td>SetConfiguration</td><td>productType, serviceType, jobID, the print settings that are
 * set (names as in CLSSPrintSettingsInfo)</td><td>6</td><td>jobID</td></tr>
 * <tr><td>SetPageConfiguration</td><td>jobID, nextPage, preparation</td><td>32</td><td>jobID</td></tr>
 * <tr><td>SendData</td><td>jobID, dataSize, format; the dataSize bytes of the page follow
 * the command</td><td>-</td><td>-</td></tr>
 * <tr><td>EndJob</td><td>serviceType, jobID</td><td>10</td><td>jobID</td></tr>
 * <tr><td>CancelJob</td><td>serviceType, jobID</td><td>12</td><td>jobID</td></tr>
 * <tr><td>ModeShift</td><td>serviceType, ijMode, jobID</td><td>22</td><td>ijoperationID (2: mode
 * shift), ijresponse (1: shifted, 2: refused)</td></tr>
 * <tr><td>GetCapability</td><td>serviceType (0 print, 1 device, 10 EIS)</td><td>1</td>
 * <td>serviceType; print: a {@code papersize}, {@code media}, {@code inputbin} and {@code color}
 * element per choice (attribute id, the CLSS id; an input bin also has number); device: pdrID,
 * hriID</td></tr>
 * <tr><td>GetConfiguration</td><td>serviceType (0 print, 1 device)</td><td>3</td>
 * <td>serviceType; print: papersize; device: pli_agreement</td></tr>
 * </table>
 * <pre>{@code
 * <?xml version="1.0" encoding="UTF-8"?><res><operationID>1</operationID><response>1</response>
 * <serviceType>0</serviceType><papersize id="4"/><media id="1"/><inputbin id="39" number="1"/><color id="1"/></res>
 * }</pre>
 * Job commands and the page data may be sent as one stream (BJNP or the raw port); zero bytes
 * between two commands are keep-alives. A printer answers the job commands over BJNP each with
 * its response and then a status response (14) of the job, SendData once its data is in; a read
 * while page data is still due is answered with the job's status.
 * The GetStatus response lists the printer's running jobs, a {@code job} element each with the
 * items uuid, jobID, status, statusDetail, support_codeID and complete_impression (the count of
 * pages printed).
 * A large-format printer adds, lengths in 1/100 mm, lists comma-separated: to each
 * {@code papersize} the attribute inputbin (the numbers of the bins that take it); to each
 * {@code inputbin} margin_border and margin_borderless (top, left, bottom, right; a borderless
 * top of 0: no borderless), custom_width, custom_height and custom_height_recommended (minimum,
 * maximum); the print capability item jobcopies (minimum, maximum; none: no copies), the device
 * capability item flg_hdd (1: a hard disk keeps jobs); and, in the GetStatus response read as
 * version 2, a {@code bininfo} element per input bin (attributes number and
 * current_papersize_width, the width of the loaded roll).
 * The other callers of the SDK read these response operations: 2 capability, 4
 * configuration.
 */
public class CLSSMakeCommand {

    /**
     * @param param service type and job id (a null job id is left out)
     * @return the GetStatus command
     * @throws CLSS_Exception if param is null
     */
    public String getGetStatus(CLSSGetStatusParam param) throws CLSS_Exception {
        if (param == null) {
            throw new CLSS_Exception("param is null");
        }
        return make("GetStatus", "serviceType", param.getServiceType(), "jobID", param.getJobID());
    }

    /** @return the PowerOff command */
    public String getPowerOff() throws CLSS_Exception {
        return make("PowerOff");
    }

    /** @return the ResumeError command */
    public String getResumeError() throws CLSS_Exception {
        return make("ResumeError");
    }

    /**
     * @param param service type, IJ mode and job id
     * @return the ModeShift command
     * @throws CLSS_Exception if param is null
     */
    public String getModeShift(CLSSModeShiftParam param) throws CLSS_Exception {
        if (param == null) {
            throw new CLSS_Exception("param is null");
        }
        return make("ModeShift", "serviceType", param.getServiceType(), "ijMode", param.getIjMode(),
                "jobID", param.getJobID());
    }

    /**
     * @param param the settings
     * @return the SetConfigurationWithoutStartJob command
     * @throws CLSS_Exception if param is null
     */
    public String getSetConfigurationWithoutStartJob(CLSSSetConfigurationWithoutStartJobParam param)
            throws CLSS_Exception {
        if (param == null) {
            throw new CLSS_Exception("param is null");
        }
        return make("SetConfigurationWithoutStartJob",
                "papersize", param.getPaperSize(), "mediatype", param.getMediaType());
    }

    /**
     * @param param the job asked for
     * @return the StartJob command
     * @throws CLSS_Exception if param is null
     */
    public String getStartJob(CLSSStartJobParam param) throws CLSS_Exception {
        check(param);
        return make("StartJob", "serviceType", param.getServiceType(),
                "hostEnvID", param.getHostEnvID(), "jobID", param.getJobID(), "bidi", param.getBidi(),
                "keyMisdetection", param.getKeyMisdetection(),
                "forcepmdetection", param.getForcepmdetection(), "uuid", param.getUuid(),
                "applicationID", param.getApplicationID() == 65535 ? null : param.getApplicationID(),
                "jobExecutionMode", set(param.getJobExecutionMode()),
                "jobExecutionTiming", set(param.getJobExecutionTiming()), "box", set(param.getBox()),
                "jkey1", param.getJkey1(), "jobName", param.getJobName(), "userName", param.getUserName(),
                "computerName", param.getComputerName());
    }

    /**
     * @param param the data's job, size and format
     * @return the SendData command, to be followed by the data
     * @throws CLSS_Exception if param is null
     */
    public String getSendData(CLSSSendDataParam param) throws CLSS_Exception {
        check(param);
        return make("SendData", "jobID", param.getJobID(), "dataSize", param.getDataSize(),
                "format", param.getFormat());
    }

    /**
     * @param param the job
     * @return the EndJob command
     * @throws CLSS_Exception if param is null
     */
    public String getEndJob(CLSSEndJobParam param) throws CLSS_Exception {
        check(param);
        return make("EndJob", "serviceType", param.getServiceType(), "jobID", param.getJobID());
    }

    /**
     * @param param the job
     * @return the CancelJob command
     * @throws CLSS_Exception if param is null
     */
    public String getCancelJob(CLSSCancelJobParam param) throws CLSS_Exception {
        check(param);
        return make("CancelJob", "serviceType", param.getServiceType(), "jobID", param.getJobID());
    }

    /**
     * @param param       the job and its print settings; those not set are left out
     * @param productType 1: photo/document, 2: large format
     * @param capability  the printer's print capability (not needed by this format)
     * @return the SetConfiguration command
     * @throws CLSS_Exception if param or its settings are null
     */
    public String getSetConfiguration(CLSSSetConfigurationParam param, int productType,
            String capability) throws CLSS_Exception {
        check(param);
        CLSSPrintSettingsInfo settings = param.getPrintSettings();
        check(settings);
        Object[] head = {"productType", productType, "serviceType", param.getServiceType(),
                "jobID", param.getJobID()};
        Object[] items = settings.getItems();
        Object[] all = new Object[head.length + items.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(items, 0, all, head.length, items.length);
        return make("SetConfiguration", all);
    }

    /**
     * @param param      the job's time (left out if null), disc guide and media detection
     * @param capability the printer's print capability (not needed by this format)
     * @return the SetJobConfiguration command
     * @throws CLSS_Exception if param is null
     */
    public String getSetJobConfiguration(CLSSSetJobConfigurationParam param, String capability)
            throws CLSS_Exception {
        check(param);
        return make("SetJobConfiguration", "jobID", param.getJobID(), "dateTime", param.getDateTime(),
                "deviceSideGuide", param.getDeviceSideGuide(), "mediaDetec", param.getMediaDetec(),
                "mismatchMode", set(param.getMismatchMode()), "jobCopies", set(param.getJobCopies()));
    }

    /**
     * @param param the next page and the disc preparation
     * @return the SetPageConfiguration command
     * @throws CLSS_Exception if param is null
     */
    public String getSetPageConfiguration(CLSSSetPageConfigurationParam param) throws CLSS_Exception {
        check(param);
        return make("SetPageConfiguration", "jobID", param.getJobID(), "nextPage", param.getNextPage(),
                "preparation", param.getPreparation());
    }

    /** @return the value, or null (left out) for 65535 */
    private static Integer set(int value) {
        return value == 65535 ? null : value;
    }

    private static void check(Object param) throws CLSS_Exception {
        if (param == null) {
            throw new CLSS_Exception("param is null");
        }
    }

    /**
     * @param serviceType 0: print, 1: device, 10: EIS
     * @return the GetCapability command
     */
    public String getGetCapability(int serviceType) throws CLSS_Exception {
        return make("GetCapability", "serviceType", serviceType);
    }

    /**
     * @param serviceType 0: print, 1: device
     * @return the GetConfiguration command
     */
    public String getGetConfigration(int serviceType) throws CLSS_Exception {
        return make("GetConfiguration", "serviceType", serviceType);
    }

    /**
     * Makes a command document.
     *
     * @param name  command name
     * @param items parameter names and values, in turn; a null value is left out
     * @return the command
     */
    private static String make(String name, Object... items) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><cmd name=\"")
                .append(name).append("\">");
        for (int i = 0; i + 1 < items.length; i += 2) {
            if (items[i + 1] != null) {
                sb.append('<').append(items[i]).append('>')
                        .append(escape(String.valueOf(items[i + 1])))
                        .append("</").append(items[i]).append('>');
            }
        }
        return sb.append("</cmd>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
