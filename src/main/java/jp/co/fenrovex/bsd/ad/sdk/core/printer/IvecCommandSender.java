/*
 * Sends one set-configuration-without-start-job command to a printer over a fresh BJNP or CHMP
 * socket and reports whether the printer accepted it. The public method loops over attempts. Each
 * attempt builds a socket with createSocket, opens it through openSocket, then hands it to the
 * private overload, which relies on getResponseSetConfigurationWithoutStartJob to write the
 * command and parse one reply. The address and protocol are fixed at construction and are the only
 * state, so each call opens and closes its own sockets.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetConfigurationWithoutStartJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.IjSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;

public class IvecCommandSender {

    /**
     * Handed to Timeout for CHMP sockets only; if that socket then reports a no-content timeout
     * after a failed attempt, the loop gives up at once instead of retrying.
     */
    private static final int TIME_OUT_FOR_NO_CONTENT = 20000;
    private static final int TIMEOUT_SOCKET_OPEN = 2000;
    private static final int RETRY_TIMES_SET_CONFIGURATION_WITHOUT_START_JOB = 20;

    private String mIpAddress;
    private int mProtocol;

    public IvecCommandSender(String ipAddress, int protocol) {
        if (ipAddress == null) {
            throw new IllegalArgumentException("ipAddress cannot be null");
        }

        if (protocol != ProtocolType.BJNP
                && protocol != ProtocolType.CHMP) {
            throw new IllegalArgumentException("invalid protocol");
        }

        mIpAddress = ipAddress;
        mProtocol = protocol;
    }

    /**
     * Allows up to 20 attempts in total, and a failed open counts as one. For example, 20 opens
     * that never succeed end in false after 20 pauses of 100 ms plus each openSocket timeout.
     */
    public boolean setConfigurationWithoutStartJob(CLSSSetConfigurationWithoutStartJobParam param) {
        boolean result = false;
        int retryCount = 0;

        while (retryCount < RETRY_TIMES_SET_CONFIGURATION_WITHOUT_START_JOB) {
            IjSocket socket = createSocket();
            if (openSocket(socket, mIpAddress) != 0) {
                try { Thread.sleep(100); } catch (InterruptedException ignored) { }
                retryCount++;
                continue;
            }

            boolean isChmp = socket instanceof ChmpSocket;
            if (isChmp) {
                Timeout t = new Timeout(TIME_OUT_FOR_NO_CONTENT);
                ((ChmpSocket) socket).setTimeoutForNoContent(t);
            }

            result = setConfigurationWithoutStartJob(socket, param);
            socket.close();
            if (result) {
                return true;
            }

            if (isChmp && ((ChmpSocket) socket).isTimeoutForNoContent()) {
                return false;
            }

            try { Thread.sleep(100); } catch (InterruptedException ignored) { }
            retryCount++;
        }

        return false;
    }

    /**
     * Create socket instance based on the communication protocol.
     * <p/>
     * Calling this method, BJNP or CHMP socket instance is created based on a communication protocol.
     * <p/>
     * The following two socket types are generated.<br>
     * &bull; Instance of BjnpSocket for LAN communication (BJNP protocol).<br>
     * &bull; Instance of ChmpSocket for LAN communication (CHMP protocol).<br>
     * @return Socket instance.
     */
    private IjSocket createSocket() {
        IjSocket socket = null;
        switch (mProtocol) {
            case ProtocolType.BJNP:
                socket = new BjnpSocket();
                break;

            case ProtocolType.CHMP:
                socket = new ChmpSocket(0);
                break;

            default:
                // never reached here.
                throw new IllegalStateException();
        }

        return socket;
    }

    /**
     * Repeats open only while it returns -1 and the timeout has not passed. A return of 0 or any
     * other value ends the loop at once and is returned, so the caller retries only by starting a
     * whole new attempt.
     */
    private int openSocket(IjSocket socket, String ipAddress) {
        Timeout t = new Timeout(TIMEOUT_SOCKET_OPEN);
        int ret = -1;
        do {
            ret = socket.open(ipAddress);
            // only -1 is retried
            if (ret != -1) {
                break;
            }
        } while (!t.isOver());

        return ret;
    }

    private boolean setConfigurationWithoutStartJob(IjSocket socket, CLSSSetConfigurationWithoutStartJobParam param) {
        CLSSResponseCommon response = getResponseSetConfigurationWithoutStartJob(socket, param);
        if (response == null) {
            return false;
        }

        // Success means a parsed reply whose response field is exactly 1. Any other value, like a
        // missing or unparsable reply, counts as failure and lets the caller retry.
        return (response.response == 1);
    }

    /**
     * find the response for IVEC command
     *
     * @param socket
     * @param param
     * @return the response object, or null on failure
     */
    private CLSSResponseCommon getResponseSetConfigurationWithoutStartJob(IjSocket socket, CLSSSetConfigurationWithoutStartJobParam param) {
        CLSSMakeCommand command = new CLSSMakeCommand();
        String commandString = null;
        try {
            commandString = command.getSetConfigurationWithoutStartJob(param);
        } catch (CLSS_Exception e) {
            return null;
        }

        // The whole encoded command must go out in one write, and a short count abandons the
        // attempt. Only a single read is made, so the first reply the socket returns is the one
        // parsed.
        byte[] bytes = commandString.getBytes(CoreSpec.DEFAULT_CHARSET);
        int cnt = socket.write(bytes, 0, bytes.length);
        if (cnt != bytes.length) {
            return null;
        }

        byte[] buffer = socket.read();
        if (buffer == null) {
            Mes.e("");
            return null;
        }

        String xmlResponse = new String(buffer, 0, buffer.length, CoreSpec.DEFAULT_CHARSET);
        Mes.v("response xml is ... " + xmlResponse);

        CLSSResponseCommon responseObject = null;
        try {
            responseObject = new CLSSResponseCommon(xmlResponse);
        } catch (CLSS_Exception e) {
            return null;
        }

        return responseObject;
    }
}
