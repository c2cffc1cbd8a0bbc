package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSGetStatusParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetConfigurationWithoutStartJobParam;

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
 * <li>{@code response}: 1 accepted, 2 refused.</li>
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
 * </table>
 * The other callers of the SDK read these response operations: 1 and 2 capability, 3 and 4
 * configuration, 6 SetConfiguration, 8 StartJob, 10 EndJob, 22 ModeShift, 24 SetJobConfiguration.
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
