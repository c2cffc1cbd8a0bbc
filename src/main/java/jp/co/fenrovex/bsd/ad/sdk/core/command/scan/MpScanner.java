package jp.co.fenrovex.bsd.ad.sdk.core.command.scan;

import java.nio.charset.StandardCharsets;

/**
 * The scanner of a multi-function printer: makes its commands and keeps what its replies tell.
 * The frames are described in {@link MpCommand}.
 */
public class MpScanner {

    /** Scanner commands. */
    public enum OPCODE {
        /** the scanner's status, which holds its type */
        GETSTATUS(0xF320),
        /** the scanner's last error */
        GETERROR(0xFF20);

        final int code;

        OPCODE(int code) {
            this.code = code;
        }
    }

    private final MpCommand mCommand = new MpCommand();
    private int mDuplexType;
    private String mLastError = "";

    /**
     * @param opcode command
     * @return the command frame, or null for no command
     */
    public byte[] makeData(OPCODE opcode) {
        return opcode == null ? null : MpCommand.makeFrame(opcode.code, null);
    }

    /**
     * Reads the scanner's reply to a command.
     *
     * @param opcode the command sent
     * @param reply  reply bytes
     * @param length count of valid bytes in reply
     * @return OK, NG, BUSY ({@link #getBusy()} tells why) or ERROR (a reply that can't be read)
     */
    public MpCommand.Res setInput(OPCODE opcode, byte[] reply, int length) {
        MpCommand.Res res = mCommand.setReply(reply, length);
        if (res != MpCommand.Res.OK) {
            return res;
        }
        byte[] data = mCommand.getData();
        if (opcode == OPCODE.GETSTATUS) {
            if (data.length < 1 || data[0] < 0 || data[0] > 3) {
                return MpCommand.Res.ERROR;
            }
            mDuplexType = data[0];
        } else if (opcode == OPCODE.GETERROR) {
            mLastError = new String(data, StandardCharsets.US_ASCII);
        }
        return res;
    }

    /** @return why the last reply was BUSY */
    public MpCommand.Busy getBusy() {
        return mCommand.getBusy();
    }

    /** @return the error text of the last GETERROR reply, "" before one */
    public String getLastError() {
        return mLastError;
    }

    /**
     * @return the scanner type of the last GETSTATUS reply: 0 none, 1 flatbed, 2 flatbed and ADF,
     * 3 flatbed and both-sided ADF
     */
    public int getDuplexType() {
        return mDuplexType;
    }
}
