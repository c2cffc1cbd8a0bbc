/*
 * Opens a new socket for each request to one printer, sends one command and converts the printer's
 * reply. The constructor's interface type and protocol choose the socket class. Each public
 * operation runs the same steps: createSocket, then openSocket (which retries until a two-second
 * Timeout runs out), then a private worker that writes the command bytes, reads one reply and
 * parses it with the CLSS classes, and finally closes the socket. getStatus turns the parsed
 * CLSSStatusResponsePrint into a PrinterStatus through convertStatus. shutdown and resumeError
 * succeed only when the parsed common response field equals 1. reset works differently: it goes
 * through BjnpSocket.resetByUdp and is refused for every other socket type.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import android.content.Context;

import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSBatteryInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSGetStatusParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInkInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.IjSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.UsbSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;

/**
 * Gets the status of a printer and sends control commands to it.
 */
public class PrinterStatusMonitor {
    /** Timeout for opening a socket (unit : ms). */
    private static final int TIMEOUT_SOCKET_OPEN = 2000;

    /**
     * Used only when a UsbSocket is created for interface type 1; the constructor does not check
     * it for null.
     */
    private Context mContext;
    /**
     * Either 0 (network) or 1 (USB), as the constructor enforces. It picks the socket class in
     * createSocket, and in getStatusResponsePrint it decides whether a status request is written
     * before reading.
     */
    private int mInterfaceType;
    /**
     * Passed to every socket open and to resetByUdp. It is never null, because the constructor
     * rejects null even when the interface is USB.
     */
    private String mIpAddress;
    /**
     * Limited to ProtocolType.BJNP or ProtocolType.CHMP, and read only on the network interface.
     */
    private int mProtocol;

    /**
     * {@linkplain PrinterStatusMonitor} class.
     *
     * @param context         context
     * @param interfaceType   printer interface type (0: network, 1: USB)
     * @param ipAddress       IP address
     * @param protocol        printer protocol type
     */
    public PrinterStatusMonitor(Context context, int interfaceType, String ipAddress, int protocol) {
        if (ipAddress == null) {
            throw new IllegalArgumentException("ipAddress cannot be null");
        }
        if (interfaceType != 0
                && interfaceType != 1) {
            throw new IllegalArgumentException("invalid interface type");
        }
        // SNMP and PORT9100 are refused, so createSocket never meets a protocol it cannot map to a
        // socket.
        if (protocol != ProtocolType.BJNP && protocol != ProtocolType.CHMP) {
            throw new IllegalArgumentException("invalid protocol");
        }

        this.mContext = context;
        this.mInterfaceType = interfaceType;
        this.mIpAddress = ipAddress;
        this.mProtocol = protocol;
    }

    /**
     * Gets status information. This method always returns
     * the result from the printer, never uses a cache.
     *
     * @return status information. If it failed to open,
     * this method returns an offline instance of {@linkplain PrinterStatus}.
     * If it failed to communicate, this method returns null.
     */
    public PrinterStatus getStatus() {
        // A new socket is built on every call, so nothing is kept between calls.
        IjSocket socket = createSocket();
        int result = openSocket(socket, mIpAddress);
        // openSocket gives -1 only when every attempt inside the timeout returned -1. Any other
        // non-zero code counts as a communication failure and gives null.
        switch (result) {
        case -1:
            return new PrinterStatus(4, 1);
        case 0:
            // proceeds
            break;
        default:
            return null;
        }
        // The private overload sends the request and parses the reply. The socket is closed
        // afterwards whether or not that overload returned null.
        PrinterStatus status = getStatus(socket);
        socket.close();
        return status;
    }

    /**
     * Set the printer power off.
     *
     * @return 0:success, -1:otherwise (e.g. socket connection failure)
     */
    public int shutdown() {
        IjSocket socket = createSocket();
        int result = openSocket(socket, mIpAddress);
        // Unlike getStatus, every non-zero open result, timeout included, becomes the same -1.
        if (result != 0) {
            return -1;
        }
        result = shutdown(socket);
        socket.close();
        return result;
    }

    /**
     * Execute Resume of Error.
     *
     * @return 0:success, -1:otherwise (e.g. socket connection failure)
     */
    public int resumeError() {
        IjSocket socket = createSocket();
        int result = openSocket(socket, mIpAddress);
        if (result != 0) {
            return -1;
        }
        result = resumeError(socket);
        socket.close();
        return result;
    }

    /**
     * Reset the printer.
     *
     * @return 0:success, -1:otherwise (e.g. socket connection failure)
     */
    public int reset() {
        IjSocket socket = createSocket();
        // Only the network BJNP setup can reset. CHMP and USB sockets return -1 before anything is
        // opened.
        if (!(socket instanceof BjnpSocket)) {
            return -1;
        }
        // BJNP
        openSocket(socket, mIpAddress);
        // resetByUdp alone decides the result and takes the address directly; the open result
        // above does not change the return value.
        boolean reset = ((BjnpSocket) socket).resetByUdp(mIpAddress);
        socket.close();
        return reset ? 0 : -1;
    }

    /**
     * Maps interface type and protocol to a socket: network with CHMP gives ChmpSocket(0), network
     * with BJNP gives BjnpSocket, and USB gives a UsbSocket built from the context. The
     * IllegalStateException branches cannot be reached while the constructor's checks hold.
     */
    private IjSocket createSocket() {
        switch (mInterfaceType) {
        case 0:
            // network
            if (mProtocol == ProtocolType.CHMP) {
                return new ChmpSocket(0);
            }
            if (mProtocol != ProtocolType.BJNP) {
                throw new IllegalStateException();
            }
            return new BjnpSocket();
        case 1:
            // USB
            return new UsbSocket(mContext);
        default:
            break;
        }
        throw new IllegalStateException();
    }

    /**
     * Calls open again while it returns -1 and the timeout has not passed, and returns the first
     * other result at once. open runs at least once, because the timeout is tested after each
     * attempt. For example, -1, -1, then 0 returns 0; if every try within 2000 ms returns -1, the
     * last -1 is returned.
     */
    private int openSocket(IjSocket socket, String ipAddress) {
        Timeout timeout = new Timeout(TIMEOUT_SOCKET_OPEN);
        int result;

        do {
            result = socket.open(ipAddress);
            if (result != -1) {
                return result;
            }
        } while (!timeout.isOver());
        return result;
    }

    /**
     * Gets status information. This method always returns
     * the result from the printer, never uses a cache.
     *
     * @param socket a socket that was already opened
     * @return status information, or null if failed
     */
    private PrinterStatus getStatus(IjSocket socket) {
        CLSSStatusResponsePrint response = getStatusResponsePrint(socket);
        if (response == null) {
            return null;
        }
        return convertStatus(response);
    }

    /**
     * Sends a status request to the printer,
     * and gets the status response from the printer.
     *
     * @param socket socket
     * @return {@linkplain CLSSStatusResponsePrint}
     */
    private CLSSStatusResponsePrint getStatusResponsePrint(IjSocket socket) {
        // Over USB no request is written, and the method only reads what the socket delivers. The
        // network path first builds and sends a get-status command.
        if (mInterfaceType != 1) {
            // BJNP or chmp

            byte[] commandData;

            CLSSGetStatusParam param;
            CLSSMakeCommand clssMakeCommand = new CLSSMakeCommand();

            // Pads the job ID to eight digits with zeros, giving "00000002"; Locale.ENGLISH keeps
            // the digits ASCII whatever the device locale is.
            String jobId = String.format(Locale.ENGLISH, "%1$08d", 2);

            try {
                param = new CLSSGetStatusParam();
                param.setServiceType(0);
                param.setJobID(jobId);
                String command = clssMakeCommand.getGetStatus(param);
                commandData = command.getBytes(CoreSpec.DEFAULT_CHARSET);
            } catch (CLSS_Exception e) {
                return null;
            }

            int requestSize = commandData.length;
            int sentSize = socket.write(commandData, 0, requestSize);
            // A short write counts as failure; the remaining bytes are not sent.
            if (sentSize != requestSize) {
                return null;
            }
        }

        // A single read is expected to return the whole reply; a null read ends the request with
        // null.
        byte[] responseData = socket.read();
        if (responseData == null) {
            Mes.e("");
            return null;
        }

        String responseString = new String(
                responseData,                   // data
                0,                              // start offset
                responseData.length,            // data length
                CoreSpec.DEFAULT_CHARSET        // charsetName
        );

        Mes.v("getStatusResponseXml = " + responseString);

        CLSSStatusResponsePrint response;
        try {
            // Parses the decoded text as version 1. A parse error gives null, which getStatus
            // passes on to its caller.
            response = new CLSSStatusResponsePrint(
                    responseString,                 // value
                    1                               // version
            );
        } catch (CLSS_Exception e) {
            return null;
        }
        return response;
    }

    /**
     * Converts CLSSStatusResponsePrint to a printer status.
     *
     * @param resp printer response
     * @return printer status
     */
    public static PrinterStatus convertStatus(CLSSStatusResponsePrint resp) {
        int status = resp.status;
        int detail = resp.statusDetail;

        String errorCode = resp.support_codeID;

        Mes.d("status = " + status + ", detail = " + detail);

        // Logging stops at the first ink entry whose model is empty. The whole array, trailing
        // entries included, still goes unchanged into whichever PrinterStatus is built below.
        CLSSInkInfo[] inkInfo = resp.CLSSInkInfoFactry();
        if (inkInfo == null) {
            Mes.d("inkInfos = null");
        } else {
            Mes.d("size = " + inkInfo.length);
            for (int i = 0; i < inkInfo.length; i++) {
                if ("".equals(inkInfo[i].model)) {
                    break;
                }
                Mes.d("model = " + inkInfo[i].model + ","
                        + "color = " + inkInfo[i].color + "\n"
                        + "inkstatus = " + inkInfo[i].inkstatus + ","
                        + "level = " + inkInfo[i].level + ","
                        + "order = " + inkInfo[i].order);
            }
        }

        // Battery info may be null and is passed on as it is; only the logging treats the null
        // cases.
        CLSSBatteryInfo battery = resp.CLSSBatteryInfoFactory();
        if (battery == null) {
            Mes.d("batteryInfo = null");
        } else {
            Mes.d("level = " + battery.level);
            if (battery.status == null) {
                Mes.d("batteryInfo.status = null");
            } else {
                for (int i = 0; i < battery.status.length; i++) {
                    Mes.d("status = " + battery.status[i]);
                }
            }
        }

        PrinterStatus printerStatus;

        // Top-level values 1, 2, 6 and 65535 give a PrinterStatus with no detail or error code.
        // Values 3 and 4 are refined by the detail value. Value 5 and the detail branches (all
        // except detail 65535) also carry the support code ID. Any value not listed gives 6.
        switch (status) {
        case 1:
            printerStatus = new PrinterStatus(1, inkInfo, battery);
            break;
        case 2:
            printerStatus = new PrinterStatus(2, inkInfo, battery);
            break;
        case 3:
        case 4:
            // For example, status 3 with detail 2 gives PrinterStatus(5, 3, errorCode, ...).
            // Detail 65535 drops the error code and matches top-level status 2. A detail not
            // listed, such as 5, falls back to the same (4, 7) as detail 1.
            switch (detail) {
            case 1:
                printerStatus = new PrinterStatus(4, 7, errorCode, inkInfo, battery);
                break;
            case 2:
                printerStatus = new PrinterStatus(5, 3, errorCode, inkInfo, battery);
                break;
            case 3:
                printerStatus = new PrinterStatus(4, 4, errorCode, inkInfo, battery);
                break;
            case 4:
                printerStatus = new PrinterStatus(4, 2, errorCode, inkInfo, battery);
                break;
            case 6:
                printerStatus = new PrinterStatus(4, 1, errorCode, inkInfo, battery);
                break;
            case 7:
                printerStatus = new PrinterStatus(5, 5, errorCode, inkInfo, battery);
                break;
            case 65535:
                printerStatus = new PrinterStatus(2, inkInfo, battery);
                break;
            default:
                printerStatus = new PrinterStatus(4, 7, errorCode, inkInfo, battery);
                break;
            }
            break;
        case 5:
            printerStatus = new PrinterStatus(4, 1, errorCode, inkInfo, battery);
            break;
        case 6:
            printerStatus = new PrinterStatus(3, inkInfo, battery);
            break;
        case 65535:
            printerStatus = new PrinterStatus(65535, inkInfo, battery);
            break;
        default:
            printerStatus = new PrinterStatus(6, inkInfo, battery);
            break;
        }

        return printerStatus;
    }

    /**
     * Follows the same write, read and parse steps as the status request, but with the power-off
     * command. Returns 0 only when the parsed response field equals 1, and -1 on any failure to
     * build, write, read or parse; the caller closes the socket.
     */
    private int shutdown(IjSocket socket) {
        CLSSMakeCommand clssMakeCommand = new CLSSMakeCommand();

        byte[] commandData;
        try {
            commandData = clssMakeCommand.getPowerOff().getBytes(CoreSpec.DEFAULT_CHARSET);
        } catch (CLSS_Exception e) {
            return -1;
        }

        int requestSize = commandData.length;
        int sentSize = socket.write(commandData, 0, requestSize);
        if (sentSize != requestSize) {
            return -1;
        }

        byte[] responseData = socket.read();
        if (responseData == null) {
            Mes.e("");
            return -1;
        }

        String responseString = new String(
                responseData,                   // data
                0,                              // start offset
                responseData.length,            // data length
                CoreSpec.DEFAULT_CHARSET        // charsetName
        );

        Mes.v("powerOffResponseXml = " + responseString);

        CLSSResponseCommon response;
        try {
            response = new CLSSResponseCommon(responseString);
        } catch (CLSS_Exception e) {
            return -1;
        }

        return (response.response == 1) ? 0 : -1;
    }

    /**
     * Identical to shutdown except that it builds the resume-error command; the socket stays open
     * for the caller to close.
     */
    private int resumeError(IjSocket socket) {
        CLSSMakeCommand clssMakeCommand = new CLSSMakeCommand();

        byte[] commandData;
        try {
            commandData = clssMakeCommand.getResumeError().getBytes(CoreSpec.DEFAULT_CHARSET);
        } catch (CLSS_Exception e) {
            return -1;
        }

        int requestSize = commandData.length;
        int sentSize = socket.write(commandData, 0, requestSize);
        if (sentSize != requestSize) {
            return -1;
        }

        byte[] responseData = socket.read();
        if (responseData == null) {
            Mes.e("");
            return -1;
        }

        String responseString = new String(
                responseData,                   // data
                0,                              // start offset
                responseData.length,            // data length
                CoreSpec.DEFAULT_CHARSET        // charsetName
        );

        Mes.v("resumeErrorResponseXml = " + responseString);

        CLSSResponseCommon response;
        try {
            response = new CLSSResponseCommon(responseString);
        } catch (CLSS_Exception e) {
            return -1;
        }

        return (response.response == 1) ? 0 : -1;
    }
}
