/*
 * Fetches printer capability and configuration XML over one socket, chosen by interface type (USB,
 * or LAN with BJNP or CHMP). A caller opens the socket with openSocket, calls fetchCapability once
 * for each wanted target bit (1, 2, 4, 8 or 16), reads the stored XML through the matching getter,
 * and finally calls closeSocket. Each fetch runs getCommand, write and read in order; read keeps
 * reading until a reply parsed by parseResponse maps, through convertFetchingTarget, back to the
 * same target bit. Errors come back as negative codes: -1 open timeout, -2 command, write or parse
 * failure, -3 no reply before the read timeout, -4 reply for another target.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.IjSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.UsbSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/**
 * Printer capability fetcher.<br>
 */
class PrintAndDeviceCapabilitiesFetcher implements CapabilitiesFetcher {

    /**
     * Open retries run until this 6000 ms timeout is over, with a 200 ms pause between tries; each
     * read then waits up to 3000 ms for a matching reply.
     */
    private static final int TIMEOUT_MILLIS_OPEN_SOCKET = 6000;
    private static final int TIMEOUT_MILLIS_READ = 3000;

    private final int mInterfaceType;
    private final int mProtocol;
    private IjSocket mSocket;
    /**
     * Set only when open returns 0 and cleared by closeSocket; fetchCapability throws
     * IllegalStateException while it is false.
     */
    private boolean mIsSocketOpened;
    /**
     * Created lazily by getCommand when the validating constructor was used; the second
     * constructor supplies it.
     */
    private CLSSMakeCommand mClssMakeCommand;

    /**
     * One slot per target bit, each filled only by a successful fetch of that bit and overwritten
     * by a later one; null until then.
     */
    private String mXmlCapPrint;
    private String mXmlCapDevice;
    private String mXmlCapEis;
    private String mXmlConfPrint;
    private String mXmlConfDevice;

    PrintAndDeviceCapabilitiesFetcher(int interfaceType, int protocol) {
        // interface type 0: TCP/IP, 1: USB; protocol 0: BJNP, 2: CHMP
        switch (interfaceType) {
            case 0:
                if (protocol != ProtocolType.CHMP &&
                        protocol != ProtocolType.BJNP) {
                    throw new IllegalArgumentException();
                }
                break;

            // USB accepts any protocol value, because openSocket builds a UsbSocket without
            // looking at it.
            case 1:
                break;

            default:
                throw new IllegalArgumentException();
        }

        mInterfaceType = interfaceType;
        mProtocol = protocol;
    }

    /**
     * Constructor with a given command maker; arguments are not validated.
     * @param interfaceType
     * @param protocol
     * @param clssMakeCommand
     */
    PrintAndDeviceCapabilitiesFetcher(int interfaceType, int protocol, CLSSMakeCommand clssMakeCommand) {
        // Unchecked values still work in openSocket: any interface type other than 1 takes the
        // network branch, and any protocol other than CHMP there gives a BjnpSocket.
        mInterfaceType = interfaceType;
        mProtocol = protocol;
        mClssMakeCommand = clssMakeCommand;
    }

    String getXmlCapPrint() { return mXmlCapPrint; }
    String getXmlCapDevice() { return mXmlCapDevice; }
    String getXmlCapEis() { return mXmlCapEis; }
    String getXmlConfPrint() { return mXmlConfPrint; }
    String getXmlConfDevice() { return mXmlConfDevice; }

    /*
     Open communication path for capabilities fetching.
     This method retries opening until success or detecting timeout.
     This method must be called before call fetchCapability() interface.
     */
    int openSocket(Context context, String ip) {

        // A second call while open returns success without creating a new socket, so the context
        // and ip of that call are ignored.
        if (mIsSocketOpened) {
            return 0; // success
        }

        // Every call that reaches this point replaces mSocket with a new socket object.
        if (mInterfaceType == 1) {
            mSocket = new UsbSocket(context);
        } else {
            if (mProtocol == ProtocolType.CHMP) {
                mSocket = new ChmpSocket(0);
            } else {
                mSocket = new BjnpSocket();
            }
        }

        Timeout timeout = new Timeout(TIMEOUT_MILLIS_OPEN_SOCKET);
        while(!timeout.over()) {
            int ret = mSocket.open(ip);
            if (ret == 0) {
                mIsSocketOpened = true;
                return 0;
            } else {
                Mes.v("opening socket......");
                sleep();
            }
        }

        Mes.e("time is over...... could not open socket.");

        return -1; // error
    }

    void closeSocket() {
        if (mSocket != null) {
            mSocket.close();
            // mSocket is kept, but a later openSocket call replaces it rather than reopening this
            // one.
            mIsSocketOpened = false;
        }
    }

    /**
     * fetch capabilities synchronously.
     * openSocket() must be called before calling this method.
     * @param target
     * @return 0 on success, a negative value on error
     */
    @Override
    public int fetchCapability(int target) {
        if (!mIsSocketOpened || mSocket == null) {
            throw new IllegalStateException("should open socket!");
        }

        StringBuffer commandBuf = new StringBuffer();
        StringBuffer responseBuf = new StringBuffer();

        // 1. get command
        int ret = getCommand(target, commandBuf);
        if (ret < 0) {
            return ret;
        }

        // 2. write command
        ret = write(mSocket, commandBuf.toString());
        if (ret < 0) {
            return ret;
        }

        // 3. read response
        ret = read(mSocket, responseBuf, target, TIMEOUT_MILLIS_READ);
        if (ret < 0) {
            return ret;
        }

        // getCommand has already thrown IllegalArgumentException for any other target before any
        // I/O, since it catches only CLSS_Exception.
        switch(target) {
            case 1:
                mXmlCapPrint = responseBuf.toString();
                break;
            case 2:
                mXmlCapDevice = responseBuf.toString();
                break;
            case 4:
                mXmlCapEis = responseBuf.toString();
                break;
            case 8:
                mXmlConfPrint = responseBuf.toString();
                break;
            case 16:
                mXmlConfDevice = responseBuf.toString();
                break;
            default:
                throw new IllegalArgumentException("unsupported type of capability!");
        }

        // ret is 0 here, because read returns only 0 or a negative code.
        return ret;
    }

    private int getCommand(int target, StringBuffer buf) {
        String command = null;
        try {
            if (mClssMakeCommand == null) {
                mClssMakeCommand = new CLSSMakeCommand();
            }
            if (target == 1) {
                command = mClssMakeCommand.getGetCapability(0);
            } else if (target == 2) {
                command = mClssMakeCommand.getGetCapability(1);
            } else if (target == 4) {
                command = mClssMakeCommand.getGetCapability(10);
                Mes.d("eis getCommand : " + command);
            } else if (target == 8) {
                command = mClssMakeCommand.getGetConfigration(0);
            } else if (target == 16) {
                command = mClssMakeCommand.getGetConfigration(1);
            } else {
                throw new IllegalArgumentException("invalid target bit was specified.");
            }

            // A null command becomes an empty string. write then skips it, while read still waits
            // for a reply to the same target.
            buf.append((command != null) ? command : "");
        } catch (CLSS_Exception  e) {
            Mes.e("failed to create command: " + e.toString());
            // -2 is shared with write failures and unparsable replies, so callers cannot tell
            // these apart by code.
            return  -2;
        }

        return 0;
    }

    private int write(IjSocket socket, String command) {
        if (command.equals("")) {
            Mes.v("no need to send command");
            return 0;
        }

        byte[] bytes = Util.getBytes(command);
        int cnt = socket.write(bytes, 0, bytes.length);
        // A short write is not resumed; the fetch fails with -2.
        if (cnt < bytes.length) {
            Mes.e("failed to write the entire command......");
            return -2;
        }

        return 0;
    }

    private int read(IjSocket socket, StringBuffer buf, int target, int timeoutMillis) {
        Timeout timeout = new Timeout(timeoutMillis);

        int ret = -3;
        // A null read does not end the loop but reads again at once until the timeout. Unrelated
        // or mismatched replies also leave the loop running, so only the first reply for this
        // target is appended.
        while (!timeout.isOver()) {
            byte[] buffer = socket.read();
            if (buffer == null) {
                Mes.w("read response was null......");
                continue;
            }

            try {
                String responseXml = new String(buffer, 0, buffer.length, "UTF-8");
                ret = parseResponse(responseXml, target);
                if (ret == 0) {
                    buf.append(responseXml);
                    return 0;
                }
            } catch (UnsupportedEncodingException e) {
                Mes.e("failed to parse..." + e.toString());
            }
        }

        Mes.e("time is over...");

        // ret is -3 if no reply was parsed, otherwise the code of the last reply seen, -2 or -4.
        return ret;
    }

    private int parseResponse(String responseXml, int target) {

        try {
            CLSSResponseCommon response = new CLSSResponseCommon(responseXml);
            int fetchingTarget = convertFetchingTarget(response.operationID, response.serviceType);
            // 0 marks a well-formed reply for some other operation. It is reported as -2 so read
            // ignores it and keeps waiting.
            if (fetchingTarget == 0) {
                return -2;
            } else {
                if (target == fetchingTarget) {
                    // target and response is OK
                    return 0;
                } else {
                    Mes.e("mismatch request and response...");
                    return -4;
                }
            }
        } catch (CLSS_Exception e) {
            Mes.e(e.toString());
            return -2;
        }
    }

    /**
     * Maps a reply back to the target bit whose request getCommand builds. Operations 1 and 2 with
     * services 0, 1 and 10 give 1, 2 and 4; operations 3 and 4 with services 0 and 1 give 8 and
     * 16. For example, operation 2 with service 10 gives 4, matching a target-4 request built with
     * getGetCapability(10), while operation 3 with service 10 gives 0.
     */
    private static int convertFetchingTarget(int operationId, int serviceType) {
        // capability operations
        if (operationId == 1 ||
                operationId == 2) {
            switch (serviceType) {
                case 0:
                    return 1;
                case 1:
                    return 2;
                case 10:
                    return 4;
                default:
                    break;
            }
        }

        // configuration operations
        if (operationId == 3 ||
                operationId == 4) {
            switch (serviceType) {
                case 0:
                    return 8;
                case 1:
                    return 16;
                default:
                    break;
            }
        }

        Mes.v("[other response] operation: " + operationId + ", service: " + serviceType);

        // it is not error but not the path.
        return 0;
    }

    private static void sleep() {
        Util.sleep(200);
    }
}
