/*
 * Finds a USB printer and keeps one connection to it. open closes any earlier connection, then
 * walks the attached devices in the device list's iteration order and claims the first
 * printer-class interface that has both a bulk OUT and a bulk IN endpoint. write and read then
 * move data over those endpoints. They do nothing until open has succeeded, and close releases the
 * interface again.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.network;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;

/**
 * A USB connection to a printer through Android's USB host API: the first attached device
 * with a printer interface that the app may use, over that interface's bulk endpoints.
 */
public class UsbSocket implements IjSocket {

    /** The largest bulk transfer (unit : byte). */
    private static final int TRANSFER_SIZE = 16384;

    private final Context mContext;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mOut;
    private UsbEndpoint mIn;

    public UsbSocket(Context context) {
        mContext = context;
    }

    /**
     * Connects to the printer; the IP address is not used.
     *
     * @return 0: connected, -1: no usable printer attached, -2: no USB host
     */
    @Override
    public int open(String ipAddress) {
        close();
        // A null context is treated the same as having no USB service, so open returns -2.
        UsbManager manager = mContext == null ? null
                : (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return -2;
        }
        for (UsbDevice device : manager.getDeviceList().values()) {
            // Devices without permission are skipped, not requested; with none permitted, open
            // returns -1.
            if (!manager.hasPermission(device)) {
                continue;
            }
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER
                        && open(manager, device, usbInterface)) {
                    return 0;
                }
            }
        }
        return -1;
    }

    /**
     * Keeps the last bulk OUT and last bulk IN endpoint it sees. Force-claims the interface,
     * detaching any kernel driver. The fields change only on success.
     */
    private boolean open(UsbManager manager, UsbDevice device, UsbInterface usbInterface) {
        UsbEndpoint out = null;
        UsbEndpoint in = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    out = endpoint;
                } else {
                    in = endpoint;
                }
            }
        }
        if (out == null || in == null) {
            return false;
        }
        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) {
            return false;
        }
        if (!connection.claimInterface(usbInterface, true)) {
            // Closes the connection when the claim fails, so a later interface can open the device
            // afresh.
            connection.close();
            return false;
        }
        mConnection = connection;
        mInterface = usbInterface;
        mOut = out;
        mIn = in;
        return true;
    }

    @Override
    public int write(byte[] buffer, int offset, int length) {
        if (mConnection == null) {
            return -1;
        }
        int sent = 0;
        while (sent < length) {
            // Sends in chunks of at most 16384 bytes. For example, 40000 bytes go as 16384 + 16384
            // + 7232 when each transfer is accepted in full.
            int n = mConnection.bulkTransfer(mOut, buffer, offset + sent,
                    Math.min(length - sent, TRANSFER_SIZE), CoreSpec.sReadTimeout);
            if (n <= 0) {
                // A transfer error after some bytes returns the count sent so far; -1 only when
                // nothing went.
                return sent > 0 ? sent : -1;
            }
            sent += n;
        }
        return sent;
    }

    /** Reads what the printer sends, as long as it fills whole transfers. */
    @Override
    public byte[] read() {
        if (mConnection == null) {
            return null;
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buffer = new byte[TRANSFER_SIZE];
        int n;
        do {
            n = mConnection.bulkTransfer(mIn, buffer, buffer.length, CoreSpec.sReadTimeout);
            if (n > 0) {
                reply.write(buffer, 0, n);
            }
        } while (n == buffer.length);
        // Null when the first transfer timed out or failed.
        return reply.size() > 0 ? reply.toByteArray() : null;
    }

    @Override
    public void close() {
        // Only mConnection is cleared; write and read check that alone.
        if (mConnection != null) {
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            mConnection = null;
        }
    }
}
