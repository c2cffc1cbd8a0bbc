/*
 * Finds out what kind of scanner a printer has and keeps the answer in mScannerType, which
 * getScannerType reads. For CHMP, a probe read on ChmpSocket(2) decides whether a scanner is
 * present, and ChmpSocket(1) then carries the query. For BJNP, a fixed model-name table is checked
 * first; then the UDP port configuration must list port 8612 before a BjnpSocket(2) is opened on
 * it. On the open socket a mode-shift command is sent and checked, then an MpScanner GETSTATUS
 * exchange runs with retries on busy replies, and the scanner's duplex type becomes the result.
 * fetchCapability returns 0 or a negative code, and every non-zero code leaves mScannerType at -1.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSModeShiftParam;
import jp.co.fenrovex.bsd.ad.sdk.core.command.scan.MpCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.command.scan.MpScanner;
import jp.co.fenrovex.bsd.ad.sdk.core.command.scan.MpScannerException;
import jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.IjSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.search.BjnpUdp;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/**
 * The object that has the scanner abilities of a printer.
 */
public class ScanCapabilitiesFetcher implements CapabilitiesFetcher {
    /**
     * Model names compared by exact, case-sensitive equals with the constructor's modelName in the
     * lists below; they are used only on the BJNP path.
     */
    private static final String NAME_MP495 = "MP495 series";
    private static final String NAME_MP640 = "MP640 series";
    private static final String NAME_MP560 = "MP560 series";
    private static final String NAME_MP990 = "MP990 series";
    private static final String NAME_MX340 = "MX340 series";
    private static final String NAME_MX350 = "MX350 series";
    private static final String NAME_MX870 = "MX870 series";
    private static final String NAME_MX880 = "MX880 series";
    private static final String NAME_MG5200 = "MG5200 series";
    private static final String NAME_MG5300 = "MG5300 series";
    private static final String NAME_MG6100 = "MG6100 series";
    private static final String NAME_MG6200 = "MG6200 series";
    private static final String NAME_MG8100 = "MG8100 series";
    private static final String NAME_MG8200 = "MG8200 series";
    private static final String NAME_MX410 = "MX410 series";
    private static final String NAME_MG3100 = "MG3100 series";
    private static final String NAME_MX420 = "MX420 series";
    private static final String NAME_MG4100 = "MG4100 series";

    /** Scanner type. This is invalid until {@link #fetchCapability(int)} is called. */
    private int mScannerType = -1;

    /**
     * Not checked for null here; it goes to every socket open and to the port-configuration query.
     */
    private final String mIpAddress;
    private final int mProtocol;
    /**
     * Used only on the BJNP path for the table lookup. It may be null, and then the lookup returns
     * 0.
     */
    private final String mModelName;

    /**
     * {@linkplain ScanCapabilitiesFetcher} class.
     *
     * @param protocol protocol to connect the printer
     * @param ipAddress ipaddress to connect the printer
     * @param modelName model name of the printer
     */
    public ScanCapabilitiesFetcher(int protocol, String ipAddress, String modelName) {
        // SNMP and PORT9100 are rejected, so fetchCapability needs only the CHMP and BJNP
        // branches.
        if (protocol != ProtocolType.CHMP && protocol != ProtocolType.BJNP) {
            throw new IllegalArgumentException();
        }

        mProtocol = protocol;
        mIpAddress = ipAddress;
        mModelName = modelName;
    }

    /**
     * Gets scannner type.
     *
     * @return scanner type. This value is valid after {@link #fetchCapability(int)} was successfully called.
     */
    public int getScannerType() {
        // Gives -1 before the first call. After a call it holds 0 for no scanner, a table type
        // from 1 to 3, the duplex type read from the printer, or -1 on failure.
        return mScannerType;
    }

    /**
     * capabilityType is never read. Each call opens and closes its own sockets and overwrites
     * mScannerType, so getScannerType reflects only the latest call.
     */
    @Override
    public int fetchCapability(/* Ignored */ int capabilityType) {
        Mes.v("start to get scanner type");

        IjSocket socket;

        if (mProtocol == ProtocolType.CHMP) {
            // check whether the printer answers on a scanner-capable channel
            ChmpSocket testChmp = new ChmpSocket(2);
            // Channel 2 is opened only as a probe. A failed open gives -1. An open followed by a
            // null read means the printer is taken to have no scanner, giving 0 with type 0.
            if (testChmp.open(mIpAddress) != 0) {
                Mes.e("failed to open socket......");
                mScannerType = -1;
                return -1;
            }
            byte[] res = testChmp.read();
            testChmp.close();
            if (res == null) {
                Mes.i("scanner was not supported.");
                mScannerType = 0;
                return 0;
            } else {
                // The probe socket is already closed at this point. The real query uses a separate
                // ChmpSocket(1), which stays open until the end of fetchCapability.
                ChmpSocket chmp = new ChmpSocket(1);
                if (chmp.open(mIpAddress) != 0) {
                    Mes.e("failed to open socket......");
                    mScannerType = -1;
                    return -1;
                }
                socket = chmp;
            }
        } else {
            int type = getScannerTypeFromList(mModelName);
            // A model found in the table returns 0 at once with its type and sends no network
            // traffic. Only unlisted or null names go on to query the printer.
            if (type != 0) {
                Mes.i("scanner was not supported.");
                mScannerType = type;
                return 0;
            }

            // In BJNP case, check the printer port configuration
            List<Integer> ports = new ArrayList<Integer>();
            // getPortConfig fills ports. A return of -2 stops with -2. Any other non-zero code
            // sets mScannerType to -1 but still goes on to the port check with whatever ports now
            // holds.
            int returnCode = new BjnpUdp().getPortConfig(mIpAddress, ports);
            if (returnCode != 0) {
                mScannerType = -1;
                if (returnCode == -2) {
                    Mes.e("some error has occurred......");
                    return -2;
                }
            }

            // Port 8612 must be listed. If it is missing, including when the list stayed empty
            // after a failed query, the result is 0 with type 0, which replaces the -1 set above.
            if (!ports.contains(8612)) {
                Mes.i("scanner was not supported.");
                mScannerType = 0;
                return 0;
            } else {
                BjnpSocket bjnp = new BjnpSocket(2);
                if (bjnp.open(mIpAddress, 8612) != 0) {
                    Mes.e("failed to open socket......");
                    mScannerType = -1;
                    return -1;
                }
                socket = bjnp;
            }
        }

        MpScanner scanner = new MpScanner();

        // On success the type comes from MpScanner after GETSTATUS. The socket is closed in both
        // cases.
        int returnCode = getScannerType(socket, scanner);
        if (returnCode != 0) {
            mScannerType = -1;
        } else {
            mScannerType = scanner.getDuplexType();
        }

        socket.close();

        return returnCode;
    }

    /**
     * The mode shift must succeed before GETSTATUS is sent, and its error code is returned
     * unchanged. A GETSTATUS failure whose message is "busy" maps to -4; any other message maps to
     * -2.
     */
    private int getScannerType(IjSocket socket, MpScanner scanner) {
        // MODESHIFT
        int result = sendModeShift(socket);
        if (result != 0) {
            return result;
        }

        /*
         * Send GETSTATUS
         */
        try {
            sendMP(socket, scanner, MpScanner.OPCODE.GETSTATUS);
            // Success
            result = 0;
        } catch (MpScannerException e) {
            String message = e.getMessage();
            Mes.e("error has occurred on sendMP: " + message);
            if ("busy".equals(message)) {
                result = -4;
            } else {
                result = -2;
            }
        }
        return result;
    }

    /**
     * Builds a mode-shift command with service type 2 and IJ mode "1", writes it, pauses, reads
     * one reply and parses it as UTF-8. Returns -2 when building, encoding, writing or reading
     * fails. Returns -5 when the reply cannot be parsed or is not the expected acknowledgement.
     */
    private int sendModeShift(IjSocket socket) {
        CLSSModeShiftParam param;
        String commandString;

        try {
            param = new CLSSModeShiftParam();
            param.setServiceType(2);
            param.setIjMode("1");
            param.setJobID(" ");

            CLSSMakeCommand command = new CLSSMakeCommand();
            commandString = command.getModeShift(param);
        } catch (CLSS_Exception exception) {
            Mes.e(exception.toString());
            return -2;
        }

        // Sending data (ModeShift)
        byte[] data = Util.getBytes(commandString);
        if (data == null) {
            return -2;
        }
        // Any write result of zero or more is accepted here.
        if (socket.write(data, 0, data.length) < 0) {
            Mes.e("");
            return -2;
        }

        // Pauses through Util.sleep between the write and the single read; the same pause follows
        // every write in sendMP.
        Util.sleep();

        byte[] buffer = socket.read();
        if (buffer == null) {
            Mes.e("");
            return -2;
        }
        int size = buffer.length;

        // Receiving data (ModeShift)
        CLSSResponseCommon res_info;
        try {
            String response = new String(buffer, 0, size, "UTF-8");
            res_info = new CLSSResponseCommon(response);
        } catch (CLSS_Exception | UnsupportedEncodingException exception) {
            Mes.e("");
            return -5;
        }

        Mes.v("res_info.operationID == " + res_info.operationID);

        // All four fields must match: operation ID 22 with response 1, and IJ operation ID 2 with
        // IJ response 1. Any mismatch gives -5.
        if (res_info.operationID != 22
                || res_info.response != 1
                || res_info.ijoperationID != 2
                || res_info.ijresponse != 1) {
            return -5;
        }

        return 0;
    }

    /**
     * Sends the request for opcode and loops on its reply. OK returns. ERROR, an unknown result,
     * or any non-OK reply to GETERROR throws "fatal". NG runs a nested GETERROR exchange and then
     * throws the scanner's last error. BUSY is retried only for the PC_SCANNING and RETRY kinds;
     * other busy kinds throw "busy". Failures to build, write or read throw "network".
     */
    private void sendMP(IjSocket socket, MpScanner scanner,
            MpScanner.OPCODE opcode) throws MpScannerException {
        int countBusy = 0;

        int reqSize;
        byte[] data = scanner.makeData(opcode);
        if (data == null) {
            throw new MpScannerException("network");
        }

        while (true) {
            // The same request bytes are sent again on each retry.
            reqSize = data.length;
            if (socket.write(data, 0, reqSize) < 0) {
                throw new MpScannerException("network");
            }
            Util.sleep();

            byte[] res = socket.read();
            if (res == null) {
                throw new MpScannerException("network");
            }
            int resSize = res.length;

            MpCommand.Res result = scanner.setInput(opcode, res, resSize);
            if (result == MpCommand.Res.OK) {
                return;
            }
            // a failed GETERROR request is not retried
            if (MpScanner.OPCODE.GETERROR == opcode) {
                Mes.e("??? : OPCODE.GETERROR ");
                throw new MpScannerException("fatal");
            }
            if (result == MpCommand.Res.ERROR) {
                Mes.e("??? : Res.ERROR ");
                throw new MpScannerException("fatal");
            }
            if (result == MpCommand.Res.NG) {
                try {
                    // The nested call never recurses further, because any non-OK reply to
                    // GETERROR, BUSY included, throws "fatal" before the NG branch is reached.
                    sendMP(socket, scanner, MpScanner.OPCODE.GETERROR);
                } catch (MpScannerException e) {
                    Mes.w("error : OPCODE.GETERROR");
                    throw e;
                }
                throw new MpScannerException(scanner.getLastError());
            }
            if (result != MpCommand.Res.BUSY) {
                Mes.w("unknown status error res : " + result);
                throw new MpScannerException("fatal");
            }
            MpCommand.Busy busy = scanner.getBusy();
            if (busy != MpCommand.Busy.PC_SCANNING && busy != MpCommand.Busy.RETRY) {
                Mes.w("busy : " + busy);
                throw new MpScannerException("busy");
            }
            // Counts busy replies. The first and second are each followed by a 500 ms wait and a
            // resend; the third throws "network". So at most three requests are sent.
            if (++countBusy >= 3) {
                Mes.w("busy over : " + busy);
                throw new MpScannerException("network");
            }
            Mes.v("Retry busy... : " + busy + ", count : " + countBusy);
            Util.sleep(500);
        }
    }

    /**
     * Checks the lists from most to least capable, so a model found in several lists gets the
     * highest type. For example, a name in both the two-sided ADF list and the ADF list gives 3.
     * Unlisted and null names give 0, which sends fetchCapability on to ask the printer.
     */
    private static int getScannerTypeFromList(String modelName) {
        if (modelName == null) {
            return 0;
        }

        int type;

        if (supportsBothSidedAdfFromList(modelName)) {
            type = 3;
        } else {
            if (supportsAdfFromList(modelName)) {
                type = 2;
            } else {
                if (supportsScannerFromList(modelName)) {
                    type = 1;
                } else {
                    type = 0;
                }
            }
        }
        return type;
    }

    private static boolean supportsBothSidedAdfFromList(String modelName) {
        if (modelName == null) {
            return false;
        }
        String[] bothSidedAdfModels = { NAME_MX870, NAME_MX880 };
        for (int i = 0; i < bothSidedAdfModels.length; i++) {
            if (bothSidedAdfModels[i].equals(modelName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean supportsAdfFromList(String modelName) {
        if (modelName == null) {
            return false;
        }
        String[] adfModels = { NAME_MX340, NAME_MX350, NAME_MX870, NAME_MX410, NAME_MX420, NAME_MX880 };
        for (int i = 0; i < adfModels.length; i++) {
            if (adfModels[i].equals(modelName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean supportsScannerFromList(String modelName) {
        if (modelName == null) {
            return false;
        }
        // Each smaller list is contained in this one, and the two-sided list is contained in the
        // ADF list, so every listed model reaches at least type 1.
        String[] scannerModels = { NAME_MP560, NAME_MP640, NAME_MP990, NAME_MX340, NAME_MX350,
                NAME_MX870, NAME_MP495, NAME_MG5200, NAME_MG6100, NAME_MG8100, NAME_MX410, NAME_MX420, NAME_MX880,
                NAME_MG3100, NAME_MG4100, NAME_MG5300, NAME_MG6200, NAME_MG8200 };

        for (int i = 0; i < scannerModels.length; i++) {
            if (scannerModels[i].equals(modelName)) {
                return true;
            }
        }
        return false;
    }

}
