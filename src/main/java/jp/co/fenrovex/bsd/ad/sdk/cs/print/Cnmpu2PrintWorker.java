/*
 * Drives one print job to a networked printer over two connections. A printing thread opens a port
 * 9100 socket and sends CLSS StartJob, optional job configuration, SetConfig, then for each page a
 * SendData header with the page bytes, and finally EndJob. A status polling thread opens a new
 * CHMP socket for each GetStatus. The two threads meet through volatile flags, two token-keyed
 * maps and mLock: after StartJob the printing thread waits until the poller parses a positive job
 * ID for this job's random token, and later the poller reports progress, maps device states to
 * setStatus and sends CancelJob. startPrint must be called first; it claims a static flag so only
 * one worker prints at a time, and the printing thread releases it when it exits.
 */
package jp.co.fenrovex.bsd.ad.sdk.cs.print;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Process;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.CipherInputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSCancelJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSEndJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSGetStatusParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSModeShiftParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSendDataParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetJobConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetPageConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStartJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.IjSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.Port9100Socket;
import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PowerControllerSingleton;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallback;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallbackExtension;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;

// Print worker that sends CLSS commands and page data over a port 9100 socket
// and polls the job status over a separate CHMP socket.
class Cnmpu2PrintWorker extends PrintWorker {
    /* constants of Command */
    private static final int UNDEFINED_JOB_ID = -1; // Job ID is not acquired yet.
    /**
     * Placeholder job ID sent, as the eight-digit string "00000002", in StartJob before the device
     * assigns a real ID; the cancel EndJob uses it too when no ID has been assigned yet.
     */
    private static final int REQUEST_JOB_ID = 2;

    /* Command types for sendCommand */
    private static final int IVEC_COMMAND_MODE_SHIFT = 1;
    private static final int IVEC_COMMAND_END_JOB = 2;
    private static final int IVEC_COMMAND_JOB_CONFIG = 3;
    private static final int IVEC_COMMAND_SET_CONFIG = 4;

    /* constants of Socket and commands */
    private static final int OPEN_SOCKET_TIMEOUT_MILLIS = 60000;   // 60s

    /** 1 cycle of checking job-end */
    private static final int JOB_END_CHECK_CYCLE_MILLIS = 100;     // 100ms
    /** Timeout for cancel handling */
    private static final int CANCEL_TIMEOUT_MILLIS = 5000;     // 5s
    /** Waiting for sending page data*/
    private static final int WAIT_SENDING_DATA_CYCLE_MILLIS = 1000; // 1s
    /** Cycle of sending heartbeat */
    private static final int HEARTBEAT_CYCLE_MILLIS = 15000;    // 15s
    /** Uri for a white page (dummy) */
    private static final Uri WHITE_PAGE_PATH = null;
    /** Data for heartbeat to send */
    private static final byte[] HEARTBEAT_DATA = new byte[1];

    /* data */
    /** Pages to print */
    private List<PrintFile> mPrintFiles;

    /**
     * Set only after the whole StartJob command is written, and cleared after a normal end; the
     * poller issues GetStatus only while it is true, and the cancel loop in PrintingThread
     * requires it.
     */
    private volatile boolean mStartJobSent;
    /**
     * Keeps the cancel request to one send: set after the poller writes CancelJob or after the
     * printing thread writes the cancel EndJob.
     */
    private volatile boolean mCancelJobSent;
    /**
     * Set by the poller when a GetStatus write returns a negative count; it ends the job-ID wait
     * in sendStartJob, which then returns an ID that is not positive, so startPrinting fails.
     */
    private volatile boolean mStatusFatalErrorOccurred;

    /**
     * Command builder shared by the printing thread and the polling thread.
     */
    private final CLSSMakeCommand mCommand = new CLSSMakeCommand();

    /**
     * Guards the job-ID handshake (sendStartJob waits on it; the poller and stopPrint notify it)
     * and serializes sheet callbacks between the poller's progress reports and the final report.
     */
    private final Object mLock = new Object();
    /**
     * Used only in fast mode: startPrinting waits on it for a page that has not been added yet,
     * and addPrintPage notifies it.
     */
    private final Object mPageLock = new Object();
    /** Job ID assigned by the printer */
    private AtomicInteger mJobId = new AtomicInteger(UNDEFINED_JOB_ID);
    /**
     * Random UUID made fresh in startPrinting for each job; it is sent in StartJob, keys both
     * maps, and is passed to the status parser to match responses to this job.
     */
    private String mJobToken;
    /**
     * Per token, true once the poller has parsed an assigned ID and false once any status result
     * is nonzero; startPrinting waits for false after EndJob.
     */
    private Map<String, Boolean> mJobIdActive = new ConcurrentHashMap<String, Boolean>();
    /**
     * Per token, false when the token is created and true once a positive job ID is parsed; the
     * poller uses it to choose between looking for an ID and reporting progress.
     */
    private Map<String, Boolean> mJobIdAssigned = new ConcurrentHashMap<String, Boolean>();

    /**
     * Support code from the latest status handled by updateStatus; getSupportCode returns it.
     */
    private String mCurrentSupportCode;

    /** Call back object */
    private PrintCallback mCallback;
    /**
     * Number of sheets already reported through onSheetPrinted. It only grows, so each sheet
     * number is reported once even when the poller and the final report both run.
     */
    private int mNumPrintedSheets;

    /**
     * True when the CLSS tray is 1, 2 or 3; it suppresses the next-page flag and enables disc
     * preparation in page configuration.
     */
    private boolean mUsesDiscMedia;
    /**
     * Set by stopPrint or by device job status 6. Once set, setStatus rewrites every status to 4
     * or 5 with error code 0, and the final status becomes 5.
     */
    private volatile boolean mCanceledByUser;
    /**
     * General stop flag checked by every loop in both threads; set on a user stop, any send
     * failure, or the device details that end the job.
     */
    private volatile boolean mCanceled;
    private StatusPollingThread mStatusPollingThread;

    /** Whether a print job is running */
    private static AtomicBoolean sWorking = new AtomicBoolean();

    /**
     * Constructor.
     *
     * @param job Print job.
     */
    Cnmpu2PrintWorker(CsPrintJob job) {
        super(job);
    }

    /**
     * Add a page to print while the job is running.
     *
     * @param p Page file.
     */
    @Override
    protected synchronized void addPrintPage(PrintFile p) {
        // mPrintFiles is assigned in startPrint, so a page added earlier waits up to 30 × 100 ms =
        // 3 s for the list. The method returns without adding the page if the job is canceled or
        // the list is still null.
        for (int i = 0; mPrintFiles == null && i < 30; ++i) {
            Util.sleep(100);
            if (mCanceled) {
                return;
            }
        }

        if (mPrintFiles == null) {
            return;
        }
        mPrintFiles.add(p);

        // Wakes the fast-mode wait in startPrinting, which rechecks whether the list now holds the
        // page it needs.
        synchronized (mPageLock) {
            mPageLock.notifyAll();
        }
    }

    /**
     * Open socket, retrying until it succeeds or the job is canceled.
     *
     * @param targetIp Target IP address (ipv4).
     * @return 0 if succeeds, -1 if canceled.
     */
    private int openSocket(IjSocket socket, String targetIp) {
        // Retries until open returns 0, and leaves only through a cancel; the 60 s timeout affects
        // only which status is reported, not whether retrying stops.
        if (socket == null) {
            throw new IllegalArgumentException("socket cannot be null");
        }
        Timeout timeout = new Timeout(OPEN_SOCKET_TIMEOUT_MILLIS);
        for (;;) {
            int ret = socket.open(targetIp);
            if (ret == 0) {
                return 0;
            }

            // A -1 result retries quietly for the first 60 s, then sets status 6 with error 1 on
            // each later attempt. Any other failure code sets status 7 with error 6 at once, and
            // retrying still goes on.
            if (ret == -1) {
                if (timeout.over()) {
                    setStatus(6, 1);
                }
            } else {
                setStatus(7, 6);
            }

            // wait a moment
            for (int i = 0; i < 5; ++i) {
                if (mCanceled) {
                    return -1;
                }
                Util.sleep(100);
            }
        }
    }

    /**
     * Start printing if there are no error.
     *
     * @param socket Target socket (Port9100Socket object).
     * @param isFastMode Whether fast print mode or not.
     * @param numOfPages Number of pages.
     * @return 0 if succeeds, -1 if fails.
     */
    private int startPrinting(Port9100Socket socket, boolean isFastMode, int numOfPages) {
        try {
            CsPrintJob job = getJob();

            // The token entry is put as false before StartJob is sent, so the poller finds an
            // entry as soon as mStartJobSent is set. Resetting mJobId stops sendStartJob from
            // taking an ID left over from an earlier job.
            mJobToken = UUID.randomUUID().toString();
            mJobIdAssigned.put(mJobToken, false);
            mJobId.set(UNDEFINED_JOB_ID);

            // the job id is assigned by the device and picked up by the status polling thread
            int jobId = sendStartJob(socket, job.getStartJobCommandType(), job.getHostEnvironment(),
                    job.getApplicationId());
            // The ID is not positive when the StartJob write failed, the job was canceled, or a
            // fatal poll error occurred; the exception goes to the catch, which marks the job
            // canceled.
            if (jobId <= 0) {
                throw new CLSS_Exception();
            }

            if (mCanceled) {
                return -1;
            }

            setStatus(2);

            int tray = CLSSUtility.getTray(job.getClssPrintSettings());
            // Trays 1, 2 and 3 are handled as disc media by this worker.
            mUsesDiscMedia = (tray == 1 || tray == 2 || tray == 3);

            boolean discGuideSupported = mUsesDiscMedia && job.getDiscGuideCommandCapability() != 0;
            // The job configuration command is sent only when the device takes a time setting, or
            // when the job uses disc media and the disc guide capability is nonzero.
            if (job.supportsSetTimeCommand() || discGuideSupported) {
                sendCommand(socket, IVEC_COMMAND_JOB_CONFIG, jobId);
                if (mCanceled) {
                    return -1;
                }
            }

            // send SetConfig
            sendCommand(socket, IVEC_COMMAND_SET_CONFIG, jobId);
            if (mCanceled) {
                return -1;
            }

            // pad an odd page count with a blank page for duplex printing
            if (numOfPages % 2 == 1 && isDuplexPrinting()) {
                // In both modes the blank page is the first one sent: fast mode sends indices in
                // ascending order, so it is inserted at index 0, while normal mode sends them in
                // descending order, so it is appended. For example, 3 duplex pages become 4, sent
                // as blank, 1, 2, 3 in fast mode or blank, 3, 2, 1 in normal mode.
                if (isFastMode) {
                    mPrintFiles.add(0, new PrintFile(WHITE_PAGE_PATH));
                } else {
                    mPrintFiles.add(new PrintFile(WHITE_PAGE_PATH));
                }
                ++numOfPages;
            }

            // send print data
            int copies = job.getPrintSettings().getCopies();
            while (copies-- > 0) {
                if (isFastMode) {
                    for (int num = 0; num < numOfPages; ++num) {
                        if (mCanceled) {
                            return -1;
                        }

                        // wait until the page has been added, sending heartbeats meanwhile
                        synchronized (mPageLock) {
                            // Waits in slices of up to 10 s and writes one heartbeat byte after
                            // each wake, whether it came from a notify or a timeout, until the
                            // list holds index num or the job is canceled.
                            while (mPrintFiles.size() < num + 1 && !mCanceled) {
                                try {
                                    mPageLock.wait(10000);
                                    socket.write(HEARTBEAT_DATA, 0, HEARTBEAT_DATA.length);
                                } catch (InterruptedException e) {
                                    Mes.e("");
                                }
                            }
                        }
                        if (mCanceled) {
                            return -1;
                        }

                        // A page can be in the list before its file is complete, so sending waits
                        // for isReady, polling with Util.sleep and checking for a cancel.
                        while (!mPrintFiles.get(num).isReady()) {
                            Mes.d("Waiting for a file to be ready");
                            Util.sleep();
                            if (mCanceled) {
                                return -1;
                            }
                        }

                        // hasMorePages is false only for the final page of the final copy, when
                        // copies has already dropped to 0. For example, with 2 copies of 3 pages,
                        // the first pass has copies 1, so every page passes true; in the second
                        // pass only num 2 passes false.
                        sendPageConfigCommandIfNecessary(socket, jobId,
                                (copies != 0 || num != numOfPages - 1));
                        printLooperBase(socket, jobId, mPrintFiles.get(num));
                        if (mCanceled) {
                            return -1;
                        }
                    }
                } else {
                    // Normal mode sends from the last index down to 0, so index 0 is the last page
                    // of each copy.
                    for (int num = numOfPages - 1; num >= 0; --num) {
                        if (mCanceled) {
                            return -1;
                        }

                        while (!mPrintFiles.get(num).isReady()) {
                            Mes.d("Waiting for a file to be ready");
                            Util.sleep();
                            if (mCanceled) {
                                return -1;
                            }
                        }

                        // Here the final page of the final copy is num 0 with copies at 0.
                        sendPageConfigCommandIfNecessary(socket, jobId,
                                (copies != 0 || num != 0));
                        printLooperBase(socket, jobId, mPrintFiles.get(num));
                        if (mCanceled) {
                            return -1;
                        }
                    }
                }
            }

            // EndJob command
            sendEndJob(socket, jobId);

            // Wait until the device reports the job as no longer active
            Timeout timeout = new Timeout(HEARTBEAT_CYCLE_MILLIS);

            // After EndJob, the loop waits until the poller marks the token inactive. Whenever the
            // 15 s timeout reports over, a heartbeat byte is written before each sleep; a short
            // heartbeat write is only logged.
            for (;;) {
                if (mCanceled) {
                    return -1;
                }
                // The poller sets this entry false on any nonzero status result.
                if (!mJobIdActive.get(mJobToken)) {
                    break;
                }
                if (timeout.over()) {
                    Mes.d("Send heartbeat");
                    if (socket.write(HEARTBEAT_DATA, 0, HEARTBEAT_DATA.length) != HEARTBEAT_DATA.length) {
                        Mes.e("");
                    }
                }
                Util.sleep();
            }

            // Cleared so the poller goes back to idle and the cancel loop in PrintingThread does
            // not run.
            mStartJobSent = false;
        } catch (CLSS_Exception e) {
            Mes.e("");
            // An error code of 5 is left in place; any other CLSS failure is reported as status 7
            // with error 6.
            if (getErrorCode() != 5) {
                setStatus(7, 6);
            }
            mCanceled = true;
            return -1;
        }
        // The poller may have set status 7 while the job ran (for example device detail 2 or 7),
        // so a full send can still return -1.
        return (getStatus() != 7) ? 0 : -1;
    }

    /**
     * Send the data of one page.
     *
     * @param socket Target socket (Port9100Socket object).
     * @param jobId Job ID.
     * @param pageToPrint Page to send.
     */
    private void printLooperBase(Port9100Socket socket, int jobId, PrintFile pageToPrint) {
        InputStream input = null;
        CipherInputStream dec = null;
        int size;
        try {

            // A null Uri marks the blank padding page.
            Uri pageUri = pageToPrint.getUri();

            // The white page has no file behind it
            // WHITE_PAGE_PATH is null, so a PrintFile with a null Uri is the blank page. It is an
            // opaque white 100×100 ARGB_8888 bitmap: 100 rows × 400 bytes = 40,000 bytes.
            if (pageUri == WHITE_PAGE_PATH) {
                Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                bmp.eraseColor(Color.argb(255, 255, 255, 255));
                ByteBuffer buffer = ByteBuffer.allocate(bmp.getHeight() * bmp.getRowBytes());
                bmp.copyPixelsToBuffer(buffer);
                input = new ByteArrayInputStream(buffer.array());
                size = input.available();
            } else {
                ContentResolver cr = getJob().getContext().getContentResolver();
                input = cr.openInputStream(pageUri);
                if (input == null) {
                    Mes.e("");
                    throw new Exception("");
                }

                // The page size must be known before SendData, and for an encrypted file it is the
                // decrypted length, not the file length.
                if (pageToPrint.isEncrypted()) {
                    // In case this file was encrypted, we now need to count
                    // the actual number of bytes after decryption
                    dec = pageToPrint.getCipherProvider().getCipherInputStream(input, pageToPrint);

                    if (dec == null) {
                        Mes.e("");
                        throw new Exception("");
                    }

                    // Count the number of bytes in the stream
                    size = 0;
                    while (dec.read() > -1) {
                        ++size;
                    }
                    // The counting pass used up the cipher stream, so the file is reopened and a
                    // new cipher stream is built for the actual send.
                    dec.close();
                    input.close();
                    input = cr.openInputStream(pageUri);
                    if (input == null) {
                        Mes.e("");
                        throw new Exception("");
                    }

                    dec = pageToPrint.getCipherProvider().getCipherInputStream(input, pageToPrint);

                    if (dec == null) {
                        Mes.e("");
                        throw new Exception("");
                    }
                } else {
                    // For a plain file, available() is taken as the page size declared in the
                    // SendData header.
                    size = input.available();
                }
            }
        } catch (Exception e) {
            Mes.e(e.toString());
            // Closes whichever streams were opened before the failure.
            if (dec != null) {
                try {
                    dec.close();
                } catch (IOException e1) {
                    Mes.e(e1.toString());
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e1) {
                    Mes.e(e1.toString());
                }
            }
            // A page whose stream cannot be opened or decrypted fails the job, as a failed send
            // does.
            setStatus(7, 6);
            mCanceled = true;
            return;
        }

        try {
            // The SendData header must come before the raw page bytes; a failed header goes to the
            // catch, which sets status 7 with error 6 and cancels.
            if (!sendPrintData(socket, jobId, size, getJob().getPrintMethod())) {
                Mes.e("");
                throw new Exception();
            }

            byte[] buf = new byte[1024 * 4];
            int readNum;
            Timeout timeout = new Timeout(WAIT_SENDING_DATA_CYCLE_MILLIS);

            // Copies the page in 4 KB chunks until end of stream or a cancel. Partial writes
            // resume at the offset reached: if write returns 1000 of 4096 bytes, the next write
            // starts at offset 1000 with a length of 3096.
            while (!mCanceled) {
                int ofs = 0;
                // Once the 1 s timeout reports over, each chunk read is preceded by a Util.sleep
                // pause.
                if (timeout.over()) {
                    Util.sleep();
                }

                if (dec == null) {
                    readNum = input.read(buf);
                } else {
                    readNum = dec.read(buf);
                }
                if (readNum <= 0) {
                    break;
                }

                do {
                    int sent = socket.write(buf, ofs, readNum - ofs);
                    if (sent < 0) {
                        Mes.e("");
                        throw new Exception();
                    }
                    ofs += sent;
                } while (ofs < readNum);
            }

        } catch (Exception e) {
            setStatus(7, 6);
            mCanceled = true;
        } finally {
            // Runs on both success and failure; input is never null here because the first block
            // returns when it cannot open the stream.
            try {
                input.close();
                if (dec != null) {
                    dec.close();
                }
            } catch (IOException e) {
                Mes.e(e.toString());
            }

        }
    }

    /**
     * Send StartJob command.
     *
     * @param socket Target socket (Port9100Socket object).
     * @param option StartJob command type flags.
     * @param hostEnvId Host environment.
     * @param applicationId Application ID.
     * @return Job ID if the command is successfully completed, -1 if fails.
     */
    private int sendStartJob(Port9100Socket socket, int option, int hostEnvId, int applicationId) {
        String cmd;
        try {
            CLSSStartJobParam startJob = new CLSSStartJobParam();

            // The option flags map bitwise: bit 0 goes to key misdetection and bit 1 to forced
            // detection, so option 3 passes 1 and 2.
            startJob.setServiceType(0);
            startJob.setHostEnvID(hostEnvId);
            // "%1$08d" zero-pads to eight digits, so REQUEST_JOB_ID becomes "00000002"; the same
            // format is used for every job ID sent.
            startJob.setJobID(String.format(Locale.ENGLISH, "%1$08d", REQUEST_JOB_ID));
            startJob.setBidi("1");
            startJob.setKeyMisdetection(option & 1);
            startJob.setForcepmdetection(option & 2);
            startJob.setUuid(mJobToken);
            startJob.setApplicationID(applicationId);

            cmd = mCommand.getStartJob(startJob);

        } catch (CLSS_Exception e) {
            Mes.e("");
            return -1;
        }

        // The size is counted in encoded bytes, not characters, because write works on the byte
        // array.
        int size = cmd.getBytes(CoreSpec.DEFAULT_CHARSET).length;
        int ofs = 0;
        for (;;) {
            // After a short write the rest is written from where it stopped, every 100 ms, until
            // the whole command is out. A negative result or a cancel gives up.
            int sent = socket.write(cmd.getBytes(CoreSpec.DEFAULT_CHARSET), ofs, size - ofs);
            // After a short write, the rest is written from where it stopped. A negative result or
            // a cancel returns -1 before mStartJobSent is set.
            if (sent == size - ofs) {
                break;
            }

            if (sent < 0) {
                Mes.e("");
                return -1;
            }
            ofs += sent;

            if (mCanceled) {
                return -1;
            }

            Util.sleep(100);
        }
        // Set only after the full command is out; this lets the poller start sending GetStatus.
        mStartJobSent = true;

        // wait until the status polling thread receives the job id
        synchronized (mLock) {
            // Blocks until the poller stores a positive ID, or until a cancel or fatal poll error.
            // stopPrint and the poller notify mLock; in the early-exit cases the returned value is
            // still UNDEFINED_JOB_ID unless an ID arrived in the meantime.
            while (!mCanceled && !mStatusFatalErrorOccurred && mJobId.get() <= 0) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    Mes.e("");
                }
            }
        }

        return mJobId.get();
    }

    /**
     * Send Data command.
     *
     * @param socket Target socket (Port9100Socket object).
     * @param jobId Job ID.
     * @param dataSize Data size.
     * @param printMethod Print method.
     * @return true if succeeds, false if fails.
     */
    private boolean sendPrintData(Port9100Socket socket, int jobId, int dataSize, int printMethod) {
        try {

            CLSSSendDataParam sendData = new CLSSSendDataParam();

            sendData.setDataSize(dataSize);
            sendData.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));

            // Print method 2 selects data format 2; every other method selects format 3.
            if (printMethod == 2) {
                sendData.setFormat(2);
            } else {
                sendData.setFormat(3);
            }

            String cmd = mCommand.getSendData(sendData);

            int dataSizeToBeSent = cmd.getBytes(CoreSpec.DEFAULT_CHARSET).length;
            int sizeSent = 0;

            // Writes until the whole header is out. The cancel check after each write makes the
            // method return false when a stop arrives, even if the write itself completed.
            do {
                int sent = socket.write(cmd.getBytes(CoreSpec.DEFAULT_CHARSET), sizeSent,
                        dataSizeToBeSent - sizeSent);
                if (sent < 0) {
                    Mes.e("");
                    throw new Exception();
                }

                if (mCanceled) {
                    throw new Exception();
                }
                sizeSent += sent;
            } while (sizeSent < dataSizeToBeSent);
            return true;
        } catch (Exception e) {
            Mes.e(e.toString());
        }
        return false;
    }

    /**
     * Send EndJob command.
     *
     * @param socket Target socket (Port9100Socket object).
     * @param jobId Job ID.
     */
    private void sendEndJob(Port9100Socket socket, int jobId) {
        try {
            CLSSEndJobParam endJob = new CLSSEndJobParam();

            // Used both for the normal end of a job and, with REQUEST_JOB_ID, for a cancel before
            // any job ID has been assigned.
            endJob.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
            endJob.setServiceType(0);
            // A null byte array from Util.getBytes is handled like a write failure: status 7 with
            // error 6 and a cancel.
            byte[] buf = Util.getBytes(mCommand.getEndJob(endJob));
            if (buf == null) {
                throw new Exception();
            }

            int ofs = 0;
            while (ofs < buf.length) {
                int sent = socket.write(buf, ofs, buf.length - ofs);
                if (sent < 0) {
                    Mes.e("");
                    throw new Exception();
                }
                ofs += sent;
            }

        } catch (Exception e) {
            setStatus(7, 6);
            mCanceled = true;
        }
    }

    /**
     * Build and send a command of the given type.
     *
     * @param socket Target socket (Port9100Socket object)
     * @param type Command type (IVEC_COMMAND_*)
     * @param jobId Job ID
     */
    private void sendCommand(Port9100Socket socket, int type, int jobId) throws CLSS_Exception {
        // Builds one of the four command types; any other type throws. The command is written
        // once, and only a negative result counts as failure.
        String cmd = null;

        CsPrintJob job = getJob();

        switch (type) {
            case IVEC_COMMAND_MODE_SHIFT: {
                CLSSModeShiftParam param = new CLSSModeShiftParam();
                param.setServiceType(0);
                param.setIjMode("1");
                param.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
                cmd = mCommand.getModeShift(param);

                break;
            }
            case IVEC_COMMAND_END_JOB: {
                CLSSEndJobParam param = new CLSSEndJobParam();
                param.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
                param.setServiceType(0);
                cmd = mCommand.getEndJob(param);

                break;
            }
            case IVEC_COMMAND_JOB_CONFIG: {
                String date = null;
                // The date stays null unless the device supports the set-time command.
                if (job.supportsSetTimeCommand()) {
                    date = getTime();
                }

                int deviceSideGuide = 0;
                int mediaDetec = 0;

                int tray = CLSSUtility.getTray(job.getClssPrintSettings());
                // Tray 1 sets guide 2. Trays 2 and 3 set guide 3, and media detection 2 when the
                // media is not 24 and detection is supported. Other trays leave both values 0.
                switch (tray) {
                    case 1:
                        deviceSideGuide = 2;
                        break;

                    case 2:
                    case 3:
                        deviceSideGuide = 3;
                        if (job.getPrintSettings().getMedia() != 24 && job.supportsMediaDetectionCommand()) {
                            mediaDetec = 2;
                        }
                        break;
                }

                CLSSSetJobConfigurationParam param = new CLSSSetJobConfigurationParam();
                param.setjobID(String.format(Locale.ENGLISH, "%1$08d", jobId));

                param.setDateTime(date);
                param.setDeviceSideGuide(deviceSideGuide);
                param.setMediaDetec(mediaDetec);

                cmd = mCommand.getSetJobConfiguration(param, job.getPrintCapabilityXml());

                break;
            }

            case IVEC_COMMAND_SET_CONFIG: {
                CLSSSetConfigurationParam param = new CLSSSetConfigurationParam();

                param.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));

                param.setServiceType(0);
                param.setPrintSettings(job.getClssPrintSettings());

                // The full CLSS print settings and the capability XML go into SetConfig; the
                // second argument is passed as 1.
                cmd = mCommand.getSetConfiguration(param, 1, job.getPrintCapabilityXml());

                break;
            }

            default:
                throw new CLSS_Exception();
        }

        byte[] cmdBytes = cmd.getBytes(CoreSpec.DEFAULT_CHARSET);
        if (socket.write(cmdBytes, 0, cmdBytes.length) < 0) {
            Mes.e("");
            throw new CLSS_Exception();
        }
    }

    /**
     * Send a page configuration command if next page or disc preparation is supported.
     *
     * @param socket Target socket (Port9100Socket object).
     * @param jobId Job ID.
     * @param hasMorePages Whether this page is not the last page.
     */
    private void sendPageConfigCommandIfNecessary(Port9100Socket socket, int jobId,
            boolean hasMorePages) throws CLSS_Exception {
        CsPrintJob job = getJob();
        // The next-page value is used only for non-disc pages with more to follow; disc
        // preparation is used only for disc media. When both are 0, nothing is sent; for example,
        // the last page of a plain job sends no command.
        int nextPage = (mUsesDiscMedia || !hasMorePages)
                ? 0
                : job.getNextPageCommandCapability();

        int preparation = mUsesDiscMedia
                ? job.getDiscPrintPreparationCommandCapability()
                : 0;

        if (nextPage != 0 || preparation != 0) {
            CLSSSetPageConfigurationParam param = new CLSSSetPageConfigurationParam();
            param.setjobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
            param.setNextPage(nextPage);
            param.setPreraration(preparation);

            String cmd = mCommand.getSetPageConfiguration(param);

            byte[] cmdBytes = cmd.getBytes(CoreSpec.DEFAULT_CHARSET);
            if (socket.write(cmdBytes, 0, cmdBytes.length) < 0) {
                Mes.e("");
                throw new CLSS_Exception();
            }
        }
    }

    /**
     * Get the current time.
     * @return Time formatted as yyyyMMddHHmmss
     */
    private String getTime() {
        Date date = new Date();
        // A new formatter is built on each call, giving 14 digits of local time.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        return df.format(date);
    }

    /**
     * Determines whether print job is duplex or simplex
     * @return True if the job is duplex print, false otherwise
     */
    private boolean isDuplexPrinting() {
        int duplexMode = getJob().getPrintSettings().getDuplex();
        // Any duplex setting other than 1 and 65535 counts as duplex.
        return duplexMode != 1
                && duplexMode != 65535;
    }

    /**
     * Runs the whole job on a background thread: it takes the power lock, opens the data socket,
     * starts the poller, prints, sends a cancel EndJob when needed, then tears down, reports final
     * progress and status, and releases sWorking.
     */
    private class PrintingThread extends Thread {
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            Port9100Socket socket = null;
            CsPrintJob job = getJob();
            boolean success = false;

            try {
                // The power lock is released in finally, which also covers the early returns for a
                // missing IP or an unopened socket.
                PowerControllerSingleton.getInstance(
                        job.getContext().getApplicationContext()).lock();

                String targetIp = job.getIpAddress();
                if (targetIp == null) {
                    setStatus(7, 6);
                    return;
                }

                // openPort9100Socket returns null only when the job was canceled while it retried.
                socket = openPort9100Socket(targetIp);
                // when error occurred before job start
                if (socket == null) {
                    setStatus(7, 6);
                    return;
                }

                // The poller starts only once the socket is open, and it stays idle until StartJob
                // has been sent.
                startPollingStatus(job.getIpAddress());

                success = startPrinting(socket, job.getIsFastMode(), job.getTotalPageNum()) == 0;

                if (!success) {
                    // Send EndJob for cancelation
                    Timeout timeout = new Timeout(CANCEL_TIMEOUT_MILLIS);
                    // Runs after a cancel only if StartJob went out, no cancel was sent yet, and
                    // the ID is unassigned or the job is still active. With no ID, it sends EndJob
                    // with the placeholder ID. Otherwise it waits in 100 ms steps, up to 5 s, for
                    // the poller to send CancelJob or to mark the job inactive.
                    while (
                        mCanceled &&
                        mStartJobSent &&
                        !mCancelJobSent &&
                        (!mJobIdAssigned.get(mJobToken) || mJobIdActive.get(mJobToken)))
                    {
                        if (mStartJobSent && !mJobIdAssigned.get(mJobToken)) {
                            Mes.d("Send EndJob for cancel");
                            sendEndJob(socket, REQUEST_JOB_ID);
                            mCancelJobSent = true;
                        } else if (timeout.over()) {
                            Mes.e("");
                            break;
                        } else {
                            Util.sleep(100);
                        }
                    }
                }

            } finally {
                // The poller was started only after the socket opened, so both are stopped
                // together; stopping the poller does not wait for its thread to end.
                if (socket != null) {
                    stopPollingStatus();
                    socket.close();
                }
                PowerControllerSingleton.getInstance(
                        job.getContext().getApplicationContext()).unlock();

                // A user cancel reports status 5. On success all remaining sheets are reported and
                // status 3 is set. Otherwise the status set by the failure stays.
                if (mCanceledByUser) {
                    setStatus(5);
                } else if (success) {
                    // For example, 2 copies of 3 files give 6 pages, or 3 sheets in duplex; only
                    // sheet numbers above mNumPrintedSheets are reported.
                    int pages = job.getPrintSettings().getCopies() * job.getPrintFiles().size();
                    int sheets = isDuplexPrinting() ? pages / 2 : pages;

                    synchronized (mLock) {
                        if (mCallback instanceof PrintCallbackExtension) {
                            ((PrintCallbackExtension) mCallback).onPagePrinted(pages);
                        }
                        while (mNumPrintedSheets < sheets) {
                            mCallback.onSheetPrinted(++mNumPrintedSheets);
                        }
                    }

                    setStatus(3);
                }
                // Released last, so a new job can start only after teardown.
                sWorking.set(false);
            }
        }
    }

    /**
     * Polls job status over a new CHMP connection each cycle while StartJob is outstanding. It
     * finds the job ID, reports progress and errors, and sends CancelJob after a stop.
     */
    private class StatusPollingThread extends Thread {
        /**
         * 100 ms while waiting for a job ID, 4 s while printing normally, and 1 s while the device
         * reports an error state.
         */
        private static final int POLLING_CYCLE_MILLISECONDS_ON_GETTING_JOB_ID = 100;   // 100ms
        private static final int POLLING_CYCLE_MILLISECONDS_ON_PRINTING = 4000;         // 4s
        private static final int POLLING_CYCLE_MILLISECONDS_ON_ERROR = 1000;           // 1s
        private static final int ONE_WAIT_MILLISECONDS = 100;                         // 100ms
        /**
         * Set by cancel() from the printing thread and checked every 100 ms.
         */
        private boolean mStopped = false;
        private int mPollingCycle;
        private String mIpAddress;

        public void cancel() {
            mStopped = true;
        }

        StatusPollingThread(String ipAddress) {
            mPollingCycle = POLLING_CYCLE_MILLISECONDS_ON_GETTING_JOB_ID;
            mIpAddress = ipAddress;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            while (true) {
                // Sleeps one cycle in 100 ms steps (4000 / 100 = 40 steps while printing),
                // returning on a stop and leaving early when StartJob is no longer pending.
                for (int i = mPollingCycle / ONE_WAIT_MILLISECONDS; i > 0; --i) {
                    Util.sleep(ONE_WAIT_MILLISECONDS);
                    if (mStopped) {
                        Mes.d("Status polling thread terminated");
                        return;
                    }
                    if (!mStartJobSent) break;
                }

                // Idle between jobs: it returns to the fast cycle so the next job ID is picked up
                // quickly.
                if (!mStartJobSent) {
                    mPollingCycle = POLLING_CYCLE_MILLISECONDS_ON_GETTING_JOB_ID;
                    continue;
                }

                // start polling status
                ChmpSocket chmpSocket = new ChmpSocket(0);

                int ret = chmpSocket.open(mIpAddress);

                if (ret != 0) {
                    Mes.e("");
                    continue;
                }

                try {
                    // send getStatus
                    String getStatusCmd = null;
                    // A snapshot of the ID for this poll. While it is negative, GetStatus carries
                    // no ID and the response is matched by the token.
                    int jobId = mJobId.get(); // use local variable for comparison
                    CLSSGetStatusParam cmdParam = new CLSSGetStatusParam();
                    cmdParam.setServiceType(0);

                    if (jobId < 0) {
                        cmdParam.setJobID(null);
                    } else {
                        cmdParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
                    }

                    getStatusCmd = mCommand.getGetStatus(cmdParam);

                    if (getStatusCmd == null) {
                        continue;
                    }

                    byte[] sendBytes = getStatusCmd.getBytes(CoreSpec.DEFAULT_CHARSET);

                    // send status request command
                    int written = chmpSocket.write(sendBytes, 0, sendBytes.length);

                    // A short write skips this poll; only a negative count sets the fatal flag and
                    // wakes sendStartJob.
                    if (written != sendBytes.length) {
                        if (written < 0) {
                            Mes.e("");
                            mStatusFatalErrorOccurred = true;
                            synchronized (mLock) {
                                mLock.notify();
                            }
                        }
                        continue;
                    }

                    byte[] statusResponseBytes = chmpSocket.read();

                    // If couldn't receive response XML.
                    if (statusResponseBytes == null) {
                        Mes.e("");
                        continue;
                    }

                    // read response from socket into a string
                    String statusResponseXml = new String(statusResponseBytes, 0,
                            statusResponseBytes.length, CoreSpec.DEFAULT_CHARSET);

                    // extract the JobId & JobToken from the response
                    String uuidString = mJobToken;
                    CLSSStatusResponsePrint status = new CLSSStatusResponsePrint(
                            statusResponseXml, uuidString, 1);

                    // We were able to issue a GetStatus command and parse it successfully
                    // if result is 0
                    if (status.result == 0) {
                        // Before assignment, a positive ID parsed from the status is stored, the
                        // token is marked active and assigned, and sendStartJob is woken. A
                        // non-numeric ID is only logged and retried on the next poll.
                        if (!mJobIdAssigned.get(uuidString)) {
                            // If job ID isn't assigned yet, then look for the job ID
                            try {
                                int jobIdFromStatus = Integer.parseInt(status.jobID);

                                if (jobIdFromStatus > 0) {
                                    // Found job ID; store in mJobId to notify that we are
                                    // now ready to start printing
                                    Mes.d("jobId = " + jobIdFromStatus + ", jobToken = " + uuidString);
                                    mJobId.set(jobIdFromStatus);
                                    mJobIdActive.put(uuidString, true);
                                    mJobIdAssigned.put(uuidString, true);
                                    synchronized (mLock) {
                                        mLock.notify();
                                    }
                                }

                            } catch (NumberFormatException e) {
                                Mes.e("");
                            }
                        } else {
                            // Job ID found; send status updates
                            updateStatus(status);

                            // send CancelJob command if canceled
                            if (mCanceled && !mCancelJobSent) {
                                String cancelJobCmd = null;

                                try {
                                    CLSSCancelJobParam cancelParam = new CLSSCancelJobParam();
                                    cancelParam.setServiceType(0);
                                    cancelParam.setJobID(
                                            String.format(Locale.ENGLISH, "%1$08d", jobId));

                                    cancelJobCmd = mCommand.getCancelJob(cancelParam);
                                } catch (CLSS_Exception e) {
                                    Mes.e("");
                                    continue;
                                }

                                Mes.d("Cancel printing [jobId = " + jobId + ", jobToken = " + uuidString + "]");

                                chmpSocket.write(cancelJobCmd.getBytes(CoreSpec.DEFAULT_CHARSET), 0, cancelJobCmd.length());
                                mCancelJobSent = true;
                            }
                        }

                    // The job ID is not active if result is anything else but 0 only
                    } else {
                        // Any nonzero result marks the job inactive, which ends both the wait
                        // after EndJob and the cancel loop.
                        mJobIdActive.put(uuidString, false);

                        // if current Job Id doesn't match corresponding job id
                        if (status.result == 1 && !mJobIdAssigned.get(uuidString)) {
                            Mes.d("No job Id matching " + uuidString);

                            // get status of printing-device (not job-specific)
                            CLSSStatusResponsePrint newStatus = new CLSSStatusResponsePrint(
                                    statusResponseXml, 1);

                            // and if successful, set the status accordingly
                            if (newStatus.result == 0) {
                                switch (newStatus.statusDetail) {
                                    case 1:
                                        setStatus(6, 7);
                                        break;
                                    case 2:
                                        setStatus(7, 3);
                                        mCanceled = true;
                                        break;
                                    case 3:
                                        setStatus(6, 4);
                                        break;
                                    case 4:
                                        setStatus(6, 2);
                                        break;
                                    case 5:
                                        setStatus(6, 7);
                                        break;
                                    case 6:
                                        setStatus(6, 1);
                                        break;
                                    case 7:
                                        setStatus(7, 5);
                                        break;
                                    default:
                                        setStatus(6, 1);
                                        break;
                                }
                            } else {
                                Mes.e("");
                            }
                        } else {
                            Mes.e("");
                        }
                    }

                } catch (CLSS_Exception e) {
                    Mes.e("");
                } finally {
                    chmpSocket.close();
                }
            }
        }

        /**
         * Update print status.
         *
         * @param status Status object.
         */
        private void updateStatus(CLSSStatusResponsePrint status) {
            if (status == null) {
                return;
            }
            // A status without a job ID carries no job progress and is ignored.
            if (status.jobID == null) {
                return;
            }
            // A job that failed (canceled, not by the user) keeps its status while it is canceled.
            if (mCanceled && !mCanceledByUser) {
                return;
            }

            // Recorded on every handled update, even for statuses that change nothing else.
            mCurrentSupportCode = status.support_codeID;

            switch (status.status) {
                // Job status 6 is handled as a user cancel, so setStatus rewrites later statuses
                // to 4 or 5.
                case 6:
                    mCanceled = true;
                    mCanceledByUser = true;
                    setStatus(4);
                    break;

                // Statuses 3 and 4 switch to the 1 s error cycle and map the detail to a status
                // and error code; only detail 2 also cancels the job.
                case 3:
                case 4:
                    mPollingCycle = POLLING_CYCLE_MILLISECONDS_ON_ERROR;

                    switch (status.statusDetail) {
                        case 1:
                            setStatus(6, 7);
                            break;

                        case 2:
                            setStatus(7, 3);
                            mCanceled = true;
                            break;

                        case 3:
                            setStatus(6, 4);
                            break;

                        case 4:
                            setStatus(6, 2);
                            break;

                        case 6:
                            setStatus(6, 1);
                            break;

                        case 7:
                            setStatus(7, 5);
                            break;

                        // Detail 65535 within an error status is reported as status 2.
                        case 65535:
                            setStatus(2);
                            break;

                        default:
                            setStatus(6, 7);
                            break;
                    }
                    break;

                // Every other status counts as printing, with the 4 s cycle and progress
                // callbacks.
                default:
                    setStatus(2);
                    mPollingCycle = POLLING_CYCLE_MILLISECONDS_ON_PRINTING;

                    // In duplex, sheets are impressions / 2; for example, 5 impressions give 2
                    // sheets.
                    int sheets = isDuplexPrinting()
                            ? status.complete_impression / 2
                            : status.complete_impression;
                    // onPagePrinted receives the raw impression count on every poll, while
                    // onSheetPrinted fires only for sheet numbers not yet reported.
                    synchronized (mLock) {
                        if (mCallback instanceof PrintCallbackExtension) {
                            ((PrintCallbackExtension) mCallback)
                                    .onPagePrinted(status.complete_impression);
                        }
                        while (mNumPrintedSheets < sheets) {
                            mCallback.onSheetPrinted(++mNumPrintedSheets);
                        }
                    }

                    break;
            }

        }
    }

    /**
     * set status and cancelled status.
     *
     * @param status Printer status.
     * @param error_code Error code.
     */
    @Override
    protected synchronized void setStatus(int status, int error_code) {
        // The old values are read first, so the callback fires only on a change.
        int oldStatus = getStatus();
        int oldErrorCode = getErrorCode();

        // After a user cancel, statuses 1, 3, 5, 6 and 7 become 5 and all others become 4, both
        // with error code 0; for example, setStatus(7, 6) after stopPrint is stored as (5, 0).
        if (mCanceledByUser) {
            switch (status) {
                case 1:
                case 3:
                case 5:
                case 6:
                case 7:
                    status = 5;
                    error_code = 0;
                    break;

                default:
                    status = 4;
                    error_code = 0;
                    break;
            }
        }
        super.setStatus(status, error_code);
        // Repeated identical status results from polling do not repeat onStatusUpdate; only the
        // status, not the error code, is passed on.
        if (mCallback != null && (status != oldStatus || error_code != oldErrorCode)) {
            mCallback.onStatusUpdate(status);
        }
    }

    /**
     * Start the print job on a separate thread.
     *
     * @param callback Callback interface for print framework to know the print job status.
     * @return 0 if printing starts, -1 otherwise.
     */
    @Override
    public int startPrint(PrintCallback callback) {
        // The atomic compare-and-set lets only one worker across all instances run; a second call
        // returns -1 while another job is working.
        if (!sWorking.compareAndSet(false, true)) {
            return -1;
        }

        // Assigned before the status check, so addPrintPage, waiting up to 3 s, can append pages
        // to this list.
        mPrintFiles = getJob().getPrintFiles();

        // Printing starts only from status 1, and the callback is set before the thread starts so
        // the first status change is reported.
        if (getStatus() == 1) {
            mCallback = callback;
            new PrintingThread().start();
            return 0;
        }

        // this worker will not run, so the flag is released for the next job
        sWorking.set(false);
        return -1;
    }

    @Override
    public int stopPrint() {
        // Both flags are set, so later setStatus calls report a user cancel. The notify wakes a
        // wait in sendStartJob; every other loop sees the flag at its next check.
        mCanceledByUser = true;
        mCanceled = true;
        synchronized (mLock) {
            mLock.notify();
        }

        return 0;
    }

    @Override
    public String getSupportCode() {
        return mCurrentSupportCode;
    }

    private Port9100Socket openPort9100Socket(String targetIp) {

        Port9100Socket socket = new Port9100Socket();

        // Returns null only when openSocket reports a cancel.
        int ret = openSocket(socket, targetIp);
        if (ret != 0) {
            return null;
        }

        return socket;
    }

    private void startPollingStatus(String ipAddress) {
        Mes.d("Start polling status");
        // A new poller thread is created for each job, with its cycle set to the 100 ms job-ID
        // cycle.
        mStatusPollingThread = new StatusPollingThread(ipAddress);
        mStatusPollingThread.start();
    }

    private void stopPollingStatus() {
        // Only sets the stop flag; the poller returns at its next 100 ms check, so this call does
        // not wait for the thread to end.
        mStatusPollingThread.cancel();
        Mes.d("Stop polling status");
    }
}
