package jp.co.fenrovex.bsd.ad.sdk.core.command.scan;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One scanner command's frames: it makes the command and reads the reply.
 * <p>
 * <b>MP wire format.</b> This is its one description, shared by {@link MpScanner} and the printer
 * stand-in ({@code stubs/fakeprinter}). The frames are binary, big-endian, and travel on the
 * scanner channel (BJNP scanner port, CHMP channel 1) after the CLSS ModeShift.
 * <ul>
 * <li>Command: opcode (2 bytes, {@link MpScanner.OPCODE}), 4 reserved zero bytes, data length
 * (2 bytes), data.</li>
 * <li>Reply: status (2 bytes), data length (2 bytes), data. The status is
 * <ul>
 * <li>0x0606 OK: the data is the command's answer (GETSTATUS: one byte, the scanner type 0 none,
 * 1 flatbed, 2 flatbed and ADF, 3 flatbed and both-sided ADF; GETERROR: the last error as ASCII
 * text, "busy" when the scanner is in use elsewhere);</li>
 * <li>0x1414 BUSY: one reason byte, 1 {@link Busy#PC_SCANNING}, 2 {@link Busy#RETRY},
 * 3 {@link Busy#OPERATING};</li>
 * <li>0x1515 NG: the command failed, GETERROR tells why; no data.</li>
 * </ul>
 * Any other reply (too short, another status or reason) is {@link Res#ERROR}.</li>
 * </ul>
 */
public class MpCommand {

    /** How the scanner answered. */
    public enum Res {
        OK,
        NG,
        BUSY,
        ERROR
    }

    /** Why the scanner is busy (reason bytes 1, 2, 3). */
    public enum Busy {
        /** another computer is scanning */
        PC_SCANNING,
        /** the scanner is getting ready: ask again */
        RETRY,
        /** the printer is in use (copying, printing or its panel) */
        OPERATING
    }

    static final int STATUS_OK = 0x0606;
    static final int STATUS_BUSY = 0x1414;
    static final int STATUS_NG = 0x1515;
    private static final int COMMAND_HEADER_SIZE = 8;
    private static final int REPLY_HEADER_SIZE = 4;

    private Busy mBusy;
    private byte[] mData = new byte[0];

    /**
     * @param opcode command code
     * @param data   command data, or null for none
     * @return the command frame
     */
    static byte[] makeFrame(int opcode, byte[] data) {
        int length = data == null ? 0 : data.length;
        ByteBuffer frame = ByteBuffer.allocate(COMMAND_HEADER_SIZE + length)
                .putShort((short) opcode).putInt(0).putShort((short) length);
        if (data != null) {
            frame.put(data);
        }
        return frame.array();
    }

    /**
     * Reads a reply frame; its data and busy reason are kept.
     *
     * @param reply  reply bytes
     * @param length count of valid bytes in reply
     * @return the result
     */
    Res setReply(byte[] reply, int length) {
        mBusy = null;
        mData = new byte[0];
        if (reply == null || length < REPLY_HEADER_SIZE || length > reply.length) {
            return Res.ERROR;
        }
        ByteBuffer buffer = ByteBuffer.wrap(reply, 0, length);
        int status = buffer.getShort() & 0xffff;
        int dataLength = buffer.getShort() & 0xffff;
        if (dataLength != length - REPLY_HEADER_SIZE) {
            return Res.ERROR;
        }
        mData = Arrays.copyOfRange(reply, REPLY_HEADER_SIZE, length);
        switch (status) {
            case STATUS_OK:
                return Res.OK;
            case STATUS_NG:
                return Res.NG;
            case STATUS_BUSY:
                int reason = dataLength == 1 ? mData[0] : 0;
                if (reason < 1 || reason > Busy.values().length) {
                    return Res.ERROR;
                }
                mBusy = Busy.values()[reason - 1];
                return Res.BUSY;
            default:
                return Res.ERROR;
        }
    }

    /** @return the busy reason of the last reply, or null if it was not BUSY */
    Busy getBusy() {
        return mBusy;
    }

    /** @return the data of the last reply */
    byte[] getData() {
        return mData;
    }
}
