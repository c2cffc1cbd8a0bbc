/*
 * Prints a CsPrintJob over USB on a background thread. startPrint claims a flag shared by every
 * instance, so only one USB job runs at a time, and starts PrintingThread. That thread opens the
 * socket and calls print. print exchanges CLSS commands through send, which writes a command and
 * polls the socket for the reply with the matching operation id. It streams each page through
 * sendPage. Pages added later by addPrintPage, and a cancel from stopPrint, reach the thread
 * through mLock and the volatile flags. Every status change goes through the overridden setStatus.
 */
package jp.co.fenrovex.bsd.ad.sdk.cs.print;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Process;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSCancelJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSEndJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSendDataParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStartJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.network.UsbSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PowerControllerSingleton;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallback;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallbackExtension;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;

/**
 * Drives one print job over a UsbSocket, as one CLSS job: StartJob, SetConfiguration, SendData
 * and the data of each page, EndJob. The printer's replies come back on the same socket.
 * Pages, blank padding for duplex, copies and fast mode go as in the network workers.
 */
class UsbPrintWorker extends PrintWorker {

    /**
     * Job id sent in StartJob; the id that later commands use comes from the printer's reply
     * instead.
     */
    private static final int REQUEST_JOB_ID = 2;
    /**
     * How long send polls for a matching reply before it throws.
     */
    private static final int REPLY_TIMEOUT_MILLIS = 10000;

    /**
     * Shared by all instances. startPrint claims it, and clears it again when it refuses to start.
     * PrintingThread clears it as its last step.
     */
    private static AtomicBoolean sWorking = new AtomicBoolean();

    private final CLSSMakeCommand mCommand = new CLSSMakeCommand();
    /**
     * Guards mPrintFiles, which addPrintPage grows while print reads it. print waits on this lock
     * for missing pages, and stopPrint wakes it.
     */
    private final Object mLock = new Object();
    /**
     * Null until startPrint fetches the job's list; addPrintPage drops pages until then.
     */
    private List<PrintFile> mPrintFiles;
    private PrintCallback mCallback;
    /**
     * Read by the printing thread without locking. It stops write, send and the page loop.
     */
    private volatile boolean mCanceled;
    /**
     * Set only by stopPrint; it makes setStatus turn every later status into a cancel status.
     */
    private volatile boolean mCanceledByUser;
    /**
     * Counts sheets across all copies, for onSheetPrinted.
     */
    private int mNumPrintedSheets;

    UsbPrintWorker(CsPrintJob job) {
        super(job);
    }

    @Override
    protected void addPrintPage(PrintFile file) {
        synchronized (mLock) {
            if (mPrintFiles != null) {
                mPrintFiles.add(file);
                // Wakes a print loop waiting for index j so it rechecks the list size.
                mLock.notifyAll();
            }
        }
    }

    @Override
    public int startPrint(PrintCallback callback) {
        // A second worker started while one runs gets -1 and changes nothing.
        if (!sWorking.compareAndSet(false, true)) {
            return -1;
        }
        mPrintFiles = getJob().getPrintFiles();
        // Status 1 is the initial value, so a worker whose thread already set another status
        // refuses to start again, and releases the flag it just claimed.
        if (getStatus() != 1) {
            sWorking.set(false);
            return -1;
        }
        mCallback = callback;
        new PrintingThread().start();
        return 0;
    }

    @Override
    public int stopPrint() {
        mCanceledByUser = true;
        // The flags are set before notifyAll so that a woken wait loop sees the cancel; the
        // printing thread does the cleanup.
        mCanceled = true;
        synchronized (mLock) {
            mLock.notifyAll();
        }
        return 0;
    }

    @Override
    public String getSupportCode() {
        return null;
    }

    @Override
    protected synchronized void setStatus(int status, int errorCode) {
        // The old values are read before super.setStatus replaces them, so a change can be
        // detected; synchronized keeps this read and the write together.
        int oldStatus = getStatus();
        int oldErrorCode = getErrorCode();
        // After a user cancel, statuses 1, 3, 5, 6 and 7 become 5 and all others 4, without error.
        if (mCanceledByUser) {
            // Example: with a user cancel, 2 is reported as 4, and 7 with error 6 as 5 with error
            // 0.
            status = (status == 1 || status == 3 || status >= 5) ? 5 : 4;
            errorCode = 0;
        }
        super.setStatus(status, errorCode);
        // Also fires for a change of error code alone, though only the status is passed; repeated
        // equal values stay silent.
        if (mCallback != null && (status != oldStatus || errorCode != oldErrorCode)) {
            mCallback.onStatusUpdate(status);
        }
    }

    private static String id(int jobId) {
        // Zero-pads to eight digits: 2 becomes "00000002".
        return String.format(Locale.ENGLISH, "%1$08d", jobId);
    }

    private void write(UsbSocket socket, byte[] data, int length) throws CLSS_Exception {
        // socket.write may take fewer bytes than offered, so the loop advances by its return value
        // until length bytes are out. A negative return or a cancel throws.
        for (int ofs = 0; ofs < length; ) {
            int sent = socket.write(data, ofs, length - ofs);
            if (sent < 0 || mCanceled) {
                throw new CLSS_Exception("write failed");
            }
            ofs += sent;
        }
    }

    /**
     * Writes a command and waits for its accepted reply.
     *
     * @return the reply
     */
    private CLSSResponseCommon send(UsbSocket socket, String command, int operationId)
            throws CLSS_Exception {
        byte[] bytes = Util.getBytes(command);
        write(socket, bytes, bytes.length);
        Timeout timeout = new Timeout(REPLY_TIMEOUT_MILLIS);
        // Replies with another operation id are read and dropped, and a null read sleeps 100 ms. A
        // timeout or a cancel ends the loop with "no reply".
        while (!timeout.over() && !mCanceled) {
            byte[] reply = socket.read();
            if (reply == null) {
                Util.sleep(100);
                continue;
            }
            CLSSResponseCommon res = new CLSSResponseCommon(new String(reply, CoreSpec.DEFAULT_CHARSET));
            if (res.operationID == operationId) {
                // A matching reply whose response is not 1 counts as a refusal.
                if (res.response != 1) {
                    throw new CLSS_Exception("refused");
                }
                return res;
            }
        }
        throw new CLSS_Exception("no reply");
    }

    /** Opens a page's data; a null Uri is a white page. */
    private InputStream open(PrintFile page) throws Exception {
        if (page.getUri() == null) {
            // The blank page is a 100 x 100 opaque-white ARGB_8888 bitmap, sent as its raw pixels:
            // height times row bytes.
            Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(Color.argb(255, 255, 255, 255));
            ByteBuffer buffer = ByteBuffer.allocate(bmp.getHeight() * bmp.getRowBytes());
            bmp.copyPixelsToBuffer(buffer);
            return new ByteArrayInputStream(buffer.array());
        }
        InputStream in = getJob().getContext().getContentResolver().openInputStream(page.getUri());
        if (in == null) {
            throw new Exception("cannot open " + page.getUri());
        }
        // Encrypted pages are read through the stream that their cipher provider wraps around the
        // file.
        return page.isEncrypted() ? page.getCipherProvider().getCipherInputStream(in, page) : in;
    }

    private void sendPage(UsbSocket socket, int jobId, PrintFile page) throws Exception {
        int size = 0;
        // The page is opened twice: once for the size that SendData announces, then again to
        // stream the bytes.
        try (InputStream in = open(page)) {
            // Encrypted data is counted byte by byte; plain data uses available().
            if (page.isEncrypted()) {
                while (in.read() > -1) {
                    size++;
                }
            } else {
                size = in.available();
            }
        }
        CLSSSendDataParam param = new CLSSSendDataParam();
        param.setDataSize(size);
        param.setJobID(id(jobId));
        // Format 2 for print method 2, and 3 for any other method.
        param.setFormat(getJob().getPrintMethod() == 2 ? 2 : 3);
        byte[] bytes = Util.getBytes(mCommand.getSendData(param));
        write(socket, bytes, bytes.length);
        try (InputStream in = open(page)) {
            byte[] buf = new byte[4096];
            // Sends in 4 KB chunks; a read of 0 or -1 ends the page.
            for (int n; (n = in.read(buf)) > 0; ) {
                write(socket, buf, n);
            }
        }
    }

    private void print(UsbSocket socket) throws Exception {
        CsPrintJob job = getJob();
        CLSSStartJobParam start = new CLSSStartJobParam();
        start.setServiceType(0);
        start.setHostEnvID(job.getHostEnvironment());
        start.setJobID(id(REQUEST_JOB_ID));
        start.setBidi("1");
        // Bits 0 and 1 of the command type set the two detection fields as masked values: 0 or 1,
        // and 0 or 2.
        start.setKeyMisdetection(job.getStartJobCommandType() & 1);
        start.setForcepmdetection(job.getStartJobCommandType() & 2);
        // The reply to StartJob (operation 8) carries the job id that every later command uses. A
        // non-numeric id throws NumberFormatException, and no CancelJob is sent in that case.
        int jobId = Integer.parseInt(send(socket, mCommand.getStartJob(start), 8).jobID);
        // From here on, the finally block sends CancelJob after a cancel, whether print returns
        // early or throws.
        try {
            setStatus(2);
            CLSSSetConfigurationParam config = new CLSSSetConfigurationParam();
            config.setJobID(id(jobId));
            config.setServiceType(0);
            config.setPrintSettings(job.getClssPrintSettings());
            send(socket, mCommand.getSetConfiguration(config, 1, job.getPrintCapabilityXml()), 6);

            int duplex = job.getPrintSettings().getDuplex();
            // Duplex 1 and 65535 mean one-sided; any other value means duplex.
            boolean isDuplex = duplex != 1 && duplex != 65535;
            boolean fast = job.getIsFastMode();
            int num = job.getTotalPageNum();
            // pad an odd page count with a blank page, sent first, for duplex printing
            if (num % 2 == 1 && isDuplex) {
                synchronized (mLock) {
                    // In fast mode the blank goes at index 0, otherwise at the end. Non-fast mode
                    // sends pages in reverse, so either way the blank goes first. Example: 3 pages
                    // become 4.
                    mPrintFiles.add(fast ? 0 : mPrintFiles.size(), new PrintFile(null));
                }
                ++num;
            }
            int pages = 0;
            // The whole page range is sent once per copy. With copies of 0 or less, only EndJob is
            // sent.
            for (int copies = job.getPrintSettings().getCopies(); copies > 0; copies--) {
                for (int i = 0; i < num; i++) {
                    // Fast mode sends the pages first to last, otherwise last to first: with num
                    // 4, the order is 3, 2, 1, 0.
                    int j = fast ? i : num - 1 - i;
                    PrintFile page;
                    synchronized (mLock) {
                        while (mPrintFiles.size() <= j && !mCanceled) {
                            // The 10-second wait only rechecks the list; it never gives up on its
                            // own, only on a cancel.
                            mLock.wait(10000);
                        }
                        if (mCanceled) {
                            return;
                        }
                        page = mPrintFiles.get(j);
                    }
                    // A listed page may still be in preparation. If a cancel ends this wait,
                    // sendPage still runs, and its first write throws.
                    while (!page.isReady() && !mCanceled) {
                        Util.sleep();
                    }
                    sendPage(socket, jobId, page);
                    if (mCallback instanceof PrintCallbackExtension) {
                        ((PrintCallbackExtension) mCallback).onPagePrinted(++pages);
                    }
                    // In duplex a sheet is reported when pages is even; pages grows only for a
                    // PrintCallbackExtension callback.
                    if (!isDuplex || pages % 2 == 0) {
                        mCallback.onSheetPrinted(++mNumPrintedSheets);
                    }
                }
            }
            CLSSEndJobParam end = new CLSSEndJobParam();
            end.setJobID(id(jobId));
            end.setServiceType(0);
            // EndJob (operation 10) follows only after every copy of every page.
            send(socket, mCommand.getEndJob(end), 10);
        } finally {
            if (mCanceled) {
                CLSSCancelJobParam cancel = new CLSSCancelJobParam();
                cancel.setJobID(id(jobId));
                cancel.setServiceType(0);
                byte[] bytes = Util.getBytes(mCommand.getCancelJob(cancel));
                // The cancel is written once, with no reply awaited and its result ignored; the
                // socket closes right after.
                socket.write(bytes, 0, bytes.length);
            }
        }
    }

    private class PrintingThread extends Thread {
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            CsPrintJob job = getJob();
            // The power lock is held for the whole job and released in finally.
            PowerControllerSingleton.getInstance(job.getContext().getApplicationContext()).lock();
            UsbSocket socket = new UsbSocket(job.getContext());
            try {
                // no printer attached: offline until one is, or until stopped
                for (int ret; (ret = socket.open(null)) != 0; Util.sleep(500)) {
                    if (mCanceled) {
                        return;
                    }
                    // Status 6 with error 1 is retried every 500 ms; any other open failure sets
                    // status 7 with error 6 and ends the thread.
                    setStatus(ret == -1 ? 6 : 7, ret == -1 ? 1 : 6);
                    if (ret != -1) {
                        return;
                    }
                }
                print(socket);
                // Status 3 is set only without a cancel; after a cancel the finally block sets the
                // status.
                if (!mCanceled) {
                    setStatus(3);
                }
            } catch (Exception e) {
                Mes.e(e.toString());
                // Any failure, including a refused or unanswered command, becomes status 7 with
                // error 6 unless the job was canceled.
                if (!mCanceled) {
                    setStatus(7, 6);
                }
            } finally {
                socket.close();
                PowerControllerSingleton.getInstance(job.getContext().getApplicationContext()).unlock();
                if (mCanceledByUser) {
                    // setStatus turns this into status 5 with error 0.
                    setStatus(5);
                }
                // Cleared last, so a new worker can start only after the socket and power lock are
                // released.
                sWorking.set(false);
            }
        }
    }
}
