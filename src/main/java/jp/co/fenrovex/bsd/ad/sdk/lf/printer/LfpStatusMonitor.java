package jp.co.fenrovex.bsd.ad.sdk.lf.printer;

import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSGetStatusParam;
import jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.IjSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrinterStatus;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrinterStatusMonitor;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.ProtocolType;
import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;

/**
 * Gets the status of a large-format printer over the network (the status of version 2, with the
 * loaded rolls), and keeps the last response.
 */
public class LfpStatusMonitor {
    /** Timeout for opening a socket (unit : ms). */
    private static final int TIMEOUT_SOCKET_OPEN = 2000;
    /** Job id of the status request of a printer that prints no job of ours. */
    private static final int REQUEST_JOB_ID = 2;

    private final String mIpAddress;
    private final int mProtocol;
    private final int mJobId;
    private CLSSStatusResponsePrint mResponse;

    /**
     * @param ipAddress IP address
     * @param protocol  protocol getting status (BJNP or CHMP)
     */
    public LfpStatusMonitor(String ipAddress, int protocol) {
        this(ipAddress, protocol, REQUEST_JOB_ID);
    }

    /**
     * @param ipAddress IP address
     * @param protocol  protocol getting status (BJNP or CHMP)
     * @param jobId     job id of the request, -1 for none
     */
    public LfpStatusMonitor(String ipAddress, int protocol, int jobId) {
        if (ipAddress == null) {
            throw new IllegalArgumentException("ipAddress cannot be null");
        }
        if (protocol != ProtocolType.BJNP && protocol != ProtocolType.CHMP) {
            throw new IllegalArgumentException("invalid protocol");
        }
        mIpAddress = ipAddress;
        mProtocol = protocol;
        mJobId = jobId;
    }

    /**
     * Gets status information from the printer.
     *
     * @return the status; an offline status if the printer cannot be reached; null if it failed
     * to communicate
     */
    public PrinterStatus getStatus() {
        IjSocket socket = mProtocol == ProtocolType.CHMP ? new ChmpSocket(0) : new BjnpSocket();
        Timeout timeout = new Timeout(TIMEOUT_SOCKET_OPEN);
        int result;
        do {
            result = socket.open(mIpAddress);
        } while (result == -1 && !timeout.isOver());
        if (result == -1) {
            return new PrinterStatus(4, 1);
        } else if (result != 0) {
            return null;
        }
        try {
            mResponse = getStatusResponse(socket);
        } finally {
            socket.close();
        }
        return mResponse == null ? null : PrinterStatusMonitor.convertStatus(mResponse);
    }

    /**
     * @return the response of the last getStatus, or null
     */
    public CLSSStatusResponsePrint getStatusPrintResponse() {
        return mResponse;
    }

    private CLSSStatusResponsePrint getStatusResponse(IjSocket socket) {
        try {
            CLSSGetStatusParam param = new CLSSGetStatusParam();
            param.setServiceType(0);
            param.setJobID(mJobId < 0 ? null : String.format(Locale.ENGLISH, "%1$08d", mJobId));
            byte[] command = new CLSSMakeCommand().getGetStatus(param).getBytes(CoreSpec.DEFAULT_CHARSET);
            if (socket.write(command, 0, command.length) != command.length) {
                return null;
            }
            byte[] reply = socket.read();
            if (reply == null) {
                Mes.e("");
                return null;
            }
            return new CLSSStatusResponsePrint(new String(reply, CoreSpec.DEFAULT_CHARSET), 2);
        } catch (CLSS_Exception e) {
            Mes.e(e.toString());
            return null;
        }
    }
}
