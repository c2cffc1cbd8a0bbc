/*
 * Runs one print job against a network printer on a background thread and reports its progress
 * through a PrintCallback. startPrint launches PrintingThread, which opens a Port9100Socket, sends
 * a start job and blocks until StatusPollingThread, polling over its own socket, learns the id the
 * printer gave this job's UUID token. It then sends job configuration, per page and copy a page
 * configuration and the page bytes, and an end job. The two threads share the cancel flags,
 * mStartJobSent, mJobId and the token maps, and meet on mLock and mPageLock; addPrintPage may
 * append pages while printing waits for them.
 */
package jp.co.fenrovex.bsd.ad.sdk.lf.print;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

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
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;

/**
 * Internal class that can be used to perform a print job in a separate worker thread.
 *
 */
class LfpPrintWorker {

    /** Undefined worker error */
    private static final int START_PRINT_ERROR_INITIAL_VALUE = -99;
    /** Starting print job is successful **/
    private static final int START_PRINT_SUCCESS = 0;

    /**
     * The fixed request id carried as the job id by every outgoing command except CancelJob, which
     * uses the printer-assigned id in mJobId.
     */
    private static final int REQUEST_JOB_ID = 2;
    /**
     * Formats REQUEST_JOB_ID as eight zero-padded digits, so 2 becomes "00000002".
     */
    private static final String mSendJobId = String.format(Locale.ENGLISH,
            "%1$08d", REQUEST_JOB_ID);
    // Uri identifier to define that it is a blank page that should be colored.
    private static final Uri WHITE_PAGE_PATH = null;
    /**
     * Selectors for the switch in sendCommand; any other value makes it throw CLSS_Exception.
     */
    private static final int IVEC_COMMAND_MODE_SHIFT  = 1;
    private static final int IVEC_COMMAND_END_JOB     = 2;
    private static final int IVEC_COMMAND_JOB_CONFIG  = 3;
    private static final int IVEC_COMMAND_SET_CONFIG  = 4;
    /**
     * Sent as the first job key of the start job only when the print settings give no job key.
     */
    private static final String IVEC_COMMAND_JOBSTART_JKEY = "0507A66E";
    /**
     * One zero byte, written to the socket each time the page wait in startPrinting wakes up.
     */
    private static final byte HEARTBEAT_DATA[] ={0};

    /**
     * Value of mJobId while the printer has not assigned an id; StatusPollingThread then sends
     * GetStatus with a null job id.
     */
    private static final int UNDEFINED_JOB_ID = -1;
    /**
     * Used here only to derive the 100 ms sleep (15000 / 150) of the cancel wait in
     * PrintingThread.
     */
    private static final int HEARTBEAT_CYCLE_MILLIS = 15000;
    /**
     * Pause between retries of a partially written start job command.
     */
    private static final int JOB_END_CHECK_CYCLE_MILLIS = 100;
    // Once this time has passed while sending print data, the send loop sleeps between chunks.
    private static final int WAIT_SENDING_DATA_CYCLE_MILLIS = 1000;
    // It is used during startPrint. If the socket still cannot be opened after this time,
    // a network error status is reported while retrying.
    private static final int OPEN_SOCKET_TIMEOUT_MILLIS = 60 * 1000;
    /**
     * Upper bound on how long PrintingThread waits, after a failed print, for the cancel handshake
     * to finish.
     */
    private static final int CANCEL_TIMEOUT_MILLIS = 5000;

    /**
     * Static, so it is shared by every instance: at most one worker runs a printing thread at a
     * time. Claimed in startPrint and cleared at the end of PrintingThread.
     */
    private static AtomicBoolean sWorking = new AtomicBoolean();

    /**
     * Builds the command strings for both the printing thread and the polling thread.
     */
    private final CLSSMakeCommand mCommand = new CLSSMakeCommand();
    /**
     * Sheets reported through onSheetPrinted so far; both threads advance it under mLock one step
     * at a time, so the callback counts rise by one with no gaps or repeats.
     */
    private int mNumPrintedSheets;

    private LfPrintJob mJob;
    private List<PrintFile> mPrintFiles;
    /**
     * Starts at 1; startPrint refuses to run unless the status is still 1.
     */
    private int mStatus = 1;
    private int mErrorCode = 0;
    /**
     * Monitor on which sendStartJob waits for the job id; StatusPollingThread and stopPrint notify
     * it. It also guards mNumPrintedSheets.
     */
    private final Object mLock = new Object();
    private PrintCallback mCallback;
    private StatusPollingThread mStatusPollingThread;
    /**
     * Set on any failure or cancel; the loops in both threads check it to stop early.
     */
    private volatile boolean mCanceled;
    /**
     * Set by stopPrint or when the printer reports status 6; from then on setStatus rewrites
     * statuses as 4 or 5.
     */
    private volatile boolean mCanceledByUser;
    /**
     * Random UUID sent with the start job; status replies are matched against it to find this
     * job's printer-assigned id.
     */
    private String mJobToken;
    /**
     * True from the moment the start job is fully written until the end job has been sent;
     * StatusPollingThread queries the printer only while it is true.
     */
    private volatile boolean mStartJobSent;
    /**
     * Set once EndJob or CancelJob has been sent for a cancel, so neither thread sends another.
     */
    private volatile boolean mCancelJobSent;
    private boolean mStatusFatalErrorOccurred;
    /**
     * Support code from the latest status reply accepted by updateStatus.
     */
    private String mCurrentSupportCode;
    /**
     * Job id the printer assigned, learned by StatusPollingThread; reset to UNDEFINED_JOB_ID at
     * the start of each job.
     */
    private AtomicInteger mJobId = new AtomicInteger(UNDEFINED_JOB_ID);
    /**
     * Per token, whether the printer still reports the job: set true when the id is assigned and
     * false when a reply finds no match.
     */
    private Map<String, Boolean> mJobIdActive = new ConcurrentHashMap<String, Boolean>();
    /**
     * Per token, whether an id has been assigned; startPrinting seeds it false so later lookups by
     * mJobToken find a value.
     */
    private Map<String, Boolean> mJobIdAssigned = new ConcurrentHashMap<String, Boolean>();
    /**
     * Monitor for waiting on pages not yet added; addPrintPage notifies it.
     */
    private final Object mPageLock = new Object();

    /**
     * A null job is rejected at once.
     */
    LfpPrintWorker(LfPrintJob printJob) {
        if (printJob == null) {
            throw new IllegalArgumentException("job cannot be null");
        }

        mJob = printJob;
    }

    /**
     * Called to retrieve print job information
     * @return print job
     */
    protected LfPrintJob getJob() {
        return mJob;
    }

    /**
     * Called to retrieve current printing status
     * @return printing status regarding the current print job
     */
    public synchronized int getStatus() {
        return mStatus;
    }

    /**
     * Sets the status with error code 0.
     */
    protected synchronized void setStatus(int status) {
        setStatus(status, 0);
    }

    /**
     * Stores the status and error code, and fires onStatusUpdate, passing only the status, when
     * either of them changed.
     */
    protected synchronized void setStatus(int status, int errorCode) {
        int previousStatus = getStatus();
        int previousErrorCode = getErrorCode();

        // If the user has canceled the printing, the status is overridden and the error cleared.
        if (mCanceledByUser) {
            // Statuses 1, 3, 5, 6 and 7 become 5 and any other, such as 2 or 4, becomes 4; for
            // example setStatus(7, 6) after stopPrint stores status 5 with error code 0.
            if (status == 1 ||
                    status == 3 ||
                    status == 5 ||
                    status == 6 ||
                    status == 7) {
                status = 5;
            } else {
                status = 4;
            }
            errorCode = 0;
        }

        this.mStatus = status;
        this.mErrorCode = errorCode;
        // With no callback the values are still stored; repeating the same status and error code
        // triggers no callback.
        if (mCallback != null) {
            if (status != previousStatus || errorCode != previousErrorCode) {
                mCallback.onStatusUpdate(status);
            }
        }
    }

    /**
     * Get the printing engine error code regarding the current print job
     * @return printing engine error code regarding the current printingjob
     */
    public synchronized int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Retries socket.open until it succeeds or the job is canceled, so the result is only 0 or -1.
     * An open result of -1 reports status 6, error 1 on each retry once 60 s have passed; any
     * other failure reports status 7, error 6 at once, yet the retries go on.
     */
    private int openSocket(IjSocket socket, String ipAddress) {
        if (socket == null) {
            throw new IllegalArgumentException("socket cannot be null");
        }

        Timeout openTimeout = new Timeout(OPEN_SOCKET_TIMEOUT_MILLIS);
        while (true) {
            int init = socket.open(ipAddress);
            if (init == 0) {
                return 0;
            } else if (init == -1) {
                if (openTimeout.over()) {
                    setStatus(6, 1);
                }
            } else {
                setStatus(7, 6);
            }

            // Try again periodically
            for (int i = 0; i < 5; i++) {
                if (mCanceled) {
                    return -1;
                }

                Util.sleep(100);
            }
        }
    }

    // Returns the error code or 0 on success
    private int startPrinting(Port9100Socket socket, int totalPageNum) {
        // Drives the job on the open socket: start job, job configuration, then per page set
        // configuration, optional page configuration and data, then end job. Returns 0 on success,
        // -1 on cancel or failure, or a non-zero result from setPrintSizeAndArea passed through
        // for PrintingThread to map.
        try {
            LfPrintJob job = getJob();

            // A fresh token per job lets this job's status replies be told apart; it is marked
            // unassigned and the old id cleared before the start job goes out, so sendStartJob
            // cannot pick up a stale id.
            mJobToken = java.util.UUID.randomUUID().toString();
            mJobIdAssigned.put(mJobToken, false);
            mJobId.set(UNDEFINED_JOB_ID);

            int startJobCommandType = job.getStartJobCommandType();
            int hostEnvironment = job.getHostEnvironment();
            int appId = job.getApplicationId();

            // Send start job
            int jobID = sendStartJob(socket, startJobCommandType, hostEnvironment, appId);
            // A result of 0 or less means the wait for the id ended without one, for example on
            // cancel, so the job fails through the CLSS_Exception handler.
            if (jobID <= 0) {
                throw new CLSS_Exception();
            } else if (mCanceled) {
                return -1;
            }

            // Status 2 once the printer has assigned the job id.
            setStatus(2);

            // Set job configuration
            sendCommand(socket, IVEC_COMMAND_JOB_CONFIG, jobID);

            if (mCanceled) {
                return -1;
            }

            if (mCanceled) {
                return -1;
            }

            // Repeat for the number of copies unless the device makes the copies itself
            int copies = job.getCanDeviceCopies() ? 1 : job.getPrintSettings().getCopies();
            // copies counts down, so copies == 1 marks the last pass.
            for (; copies > 0; copies--) {
                for (int i = 0; i < totalPageNum; i++) {
                    // Cancel a job in case of error or user cancel
                    if (mCanceled) {
                        return -1;
                    }

                    // Pages may be added by addPrintPage while printing, so this waits until page
                    // i exists; each wake-up, by notifyAll or the 10 s timeout, writes a heartbeat
                    // byte.
                    synchronized (mPageLock) {
                        while ((mPrintFiles.size() < i + 1) && !mCanceled) {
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

                    // Then polls until the page reports ready, stopping on cancel.
                    while (!mPrintFiles.get(i).isReady()) {
                        Mes.d("Waiting for a file to be ready");
                        Util.sleep();
                        if (mCanceled) {
                            return -1;
                        }
                    }

                    if (mCanceled) {
                        return -1;
                    }

                    // Decodes only the image bounds (inJustDecodeBounds), through the page's
                    // cipher stream when it is encrypted, to get its pixel width and height.
                    try {
                        // Get the bitmap to check the size
                        Uri uri = mPrintFiles.get(i).getUri();
                        Context context = getJob().getContext();
                        ContentResolver resolver = context.getContentResolver();
                        InputStream in;
                        CipherInputStream cipherIn;
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // Only read the file information without loading in the whole file to memory.
                        opts.inJustDecodeBounds = true;

                        // If a file stored is encrypted, decrypt it.
                        in = resolver.openInputStream(uri);
                        if (in == null) {
                            Mes.e("");
                            throw new CLSS_Exception();
                        }

                        if (mPrintFiles.get(i).isEncrypted()) {
                            cipherIn = mPrintFiles.get(i).getCipherProvider().getCipherInputStream(
                                    in, mPrintFiles.get(i));
                            if (cipherIn == null) {
                                Mes.e("");
                                throw new CLSS_Exception();
                            }
                            BitmapFactory.decodeStream(cipherIn, null, opts);
                        } else {
                            BitmapFactory.decodeStream(in, null, opts);
                        }
                        in.close();

                        // In through mode no size check is made; otherwise setPrintSizeAndArea
                        // gets the decoded width and height, and a non-zero result ends
                        // startPrinting with that value, before any end job.
                        if (!job.getPrintSettings().getThroughMode()) {
                            int error = mJob.setPrintSizeAndArea(opts.outWidth, opts.outHeight);
                            if (error != 0) {
                                return error;
                            }
                        }
                    } catch (Exception e) {
                        // A page that cannot be read fails the job below, which cancels it.
                        Mes.e("");
                        throw new CLSS_Exception();
                    }

                    // Set configuration
                    sendCommand(socket, IVEC_COMMAND_SET_CONFIG, jobID);

                    // Set page configuration when another page follows
                    sendPageConfigCommandIfNecessary(socket, jobID,
                            copies != 1 || i != totalPageNum - 1);

                    if (mCanceled) {
                        return -1;
                    }

                    // Sends the page; a failure inside sets mCanceled instead of throwing, so the
                    // check after it ends the job.
                    printLooperBase(socket, jobID, mPrintFiles.get(i));

                    if (mCanceled) {
                        return -1;
                    }

                    // Counted under mLock because StatusPollingThread also advances
                    // mNumPrintedSheets from the printer's reports.
                    synchronized (mLock) {
                        mNumPrintedSheets++;
                        mCallback.onSheetPrinted(mNumPrintedSheets);
                    }
                }
            }

            // A failed end job sets status 7 and cancels, which the status check below turns into
            // -1.
            sendEndJob(socket, jobID);

            // Clearing this stops StatusPollingThread querying the printer and keeps
            // PrintingThread's cancel wait from running.
            mStartJobSent = false;
        } catch (CLSS_Exception e) {
            Mes.e("");
            // An existing error code 5 is kept instead of being overwritten with 6; under a user
            // cancel setStatus turns this into status 5.
            if (getErrorCode() != 5) {
                setStatus(7, 6);
            }
            mCanceled = true;
            return -1;
        }

        // Catches a failure recorded as status 7 without an exception, such as a failed end job.
        if (getStatus() == 7) {
            return -1;
        }

        return START_PRINT_SUCCESS;
    }

    /**
     * Streams one page: works out its byte length, announces it with SendData, then copies the
     * bytes to the socket in 4096-byte chunks. Failures set status 7, error 6 and mCanceled
     * instead of throwing; a cancel stops the copy without changing the status.
     */
    private void printLooperBase(Port9100Socket socket, int jobID, PrintFile printFile) {
        boolean endFlag = true;
        int length;
        CipherInputStream cipherIn;
        InputStream in;
        cipherIn = null;
        in = null;

        try {
            Uri filePath = printFile.getUri();
            // A null Uri marks a blank page; == works because WHITE_PAGE_PATH is null.
            if (filePath == WHITE_PAGE_PATH) {
                // Create a white bitmap
                Bitmap bm = Bitmap.createBitmap(100, 100,
                                                Bitmap.Config.ARGB_8888);

                bm.eraseColor(Color.argb(255, 255, 255, 255));

                // A 100 x 100 ARGB_8888 bitmap has 400 bytes per row, so the white page is 40000
                // bytes, each 0xFF.
                ByteBuffer dataBuffer = ByteBuffer.allocate(bm.getHeight()
                                                    * bm.getRowBytes());
                bm.copyPixelsToBuffer(dataBuffer);

                in = new ByteArrayInputStream(dataBuffer.array());
                length = in.available();
            } else {
                Context context = getJob().getContext();
                ContentResolver resolver = context.getContentResolver();

                in = resolver.openInputStream(filePath);
                if (in == null) {
                    Mes.e("");
                    throw new Exception("");
                }

                // The decrypted size is not known up front, so the whole stream is read once to
                // count bytes, then the file is reopened with a new cipher stream for sending,
                // since the first one is used up.
                if (printFile.isEncrypted()) {
                    cipherIn = printFile.getCipherProvider().getCipherInputStream(
                            in, printFile);
                    if (cipherIn == null) {
                        Mes.e("");
                        throw new Exception("");
                    }

                    length = 0;
                    while (cipherIn.read() > -1) {
                        length++;
                    }
                    cipherIn.close();
                    in.close();

                    in = resolver.openInputStream(filePath);
                    if (in == null) {
                        Mes.e("");
                        throw new Exception("");
                    }

                    cipherIn = printFile.getCipherProvider().getCipherInputStream(
                            in, printFile);
                    if (cipherIn == null) {
                        Mes.e("");
                        throw new Exception("");
                    }
                } else {
                    // For a plain file the stream's available() count is taken as the page size.
                    length = in.available();
                }
            }
        } catch (Exception e) {
            // A failure while opening the page closes the streams and fails the job, as a failed
            // send does.
            Mes.e(e.toString());
            if (cipherIn != null) {
                try {
                    cipherIn.close();
                } catch (IOException e1) {
                    Mes.e(e1.toString());
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    Mes.e(e1.toString());
                }
            }
            setStatus(7, 6);
            mCanceled = true;
            return;
        }

        try {
            // Announces the length worked out above; the format follows the job's print method.
            if (!sendPrintData(socket, jobID, length, getJob().getPrintMethod())) {
                Mes.e("");
                throw new Exception();
            }

            // Send print data to printer
            byte[] buf = new byte[4096];
            // Not reset inside the loop: once a page has been sending for 1 s, every later chunk
            // is preceded by Util.sleep().
            Timeout timer = new Timeout(WAIT_SENDING_DATA_CYCLE_MILLIS);
            while (true) {
                // Cancel a job in case of error or user cancel
                if (mCanceled) {
                    break;
                }

                if (timer.over()) {
                    Util.sleep();
                }

                if (cipherIn == null) {
                    length = in.read(buf);
                } else {
                    length = cipherIn.read(buf);
                }

                // All data has been sent through
                if (length <= 0) {
                    return;
                }

                int offset = 0;
                // socket.write may write fewer bytes than asked, so the rest of the chunk is
                // written from the new offset; a negative result fails the page.
                while (offset < length) {
                    int ret = socket.write(buf, offset, length - offset);
                    if (ret < 0) {
                        Mes.e("");
                        throw new Exception();
                    }

                    offset += ret;
                }
            }

            // Canceled: stop without changing the status
            endFlag = false;
            throw new Exception();
        } catch (Exception e) {
            // endFlag is false only after a cancel, so status 7 is set for real failures alone.
            if (endFlag) {
                setStatus(7, 6);
            }
            mCanceled = true;
        } finally {
            // Runs on every exit path, including the normal return when the stream is drained.
            try {
                in.close();
                if (cipherIn != null) {
                    cipherIn.close();
                }
            } catch (IOException e) {
                Mes.e(e.toString());
            }
        }
    }

    /**
     * Builds and writes the start job, then blocks until StatusPollingThread finds the
     * printer-assigned id. Returns that id, or -1 if the command can't be built, the write fails
     * or a cancel comes during the write; a cancel during the wait returns whatever mJobId holds,
     * which is -1 unless an id arrived.
     */
    private int sendStartJob(Port9100Socket socket, int startJobCommandType,
            int hostEnvironment, int appId) {

        String command;
        try {
            CLSSStartJobParam startJobParam = new CLSSStartJobParam();
            startJobParam.setServiceType(0);
            startJobParam.setHostEnvID(hostEnvironment);
            startJobParam.setJobID(mSendJobId);
            startJobParam.setBidi("0");
            // setKeyMisdetection gets bit 0 of startJobCommandType and setForcepmdetection bit 1;
            // for type 3 they get 1 and 2, for type 2 they get 0 and 2.
            startJobParam.setKeyMisdetection(1
                    & startJobCommandType);
            startJobParam.setForcepmdetection(2
                    & startJobCommandType);
            startJobParam.setUuid(mJobToken);
            startJobParam.setJobExecutionMode(mJob.getJobExecutionMode());
            startJobParam.setJobExecutionTiming(mJob
                            .getJobExecutionTiming());
            startJobParam.setBox(mJob.getBoxNum());
            startJobParam.setApplicationID(appId);
            if (mJob.getPrintSettings().getJobKey() != null) {
                startJobParam.setJkey1(mJob.getPrintSettings().getJobKey());
            } else {
                startJobParam.setJkey1(IVEC_COMMAND_JOBSTART_JKEY);
            }
            // Defaults the job name to the current local time as yyyy/MM/dd HH:mm:ss; a job name
            // in the print settings replaces it.
            startJobParam.setJobName(new SimpleDateFormat(
                            "yyyy/MM/dd HH:mm:ss").format(
                            new Date(System.currentTimeMillis()))
            );

            if (mJob.getPrintSettings().getJobName() != null) {
                startJobParam.setJobName(mJob.getPrintSettings().getJobName());
            }

            if (mJob.getPrintSettings().getUserName() != null) {
                startJobParam.setUserName(mJob.getPrintSettings().getUserName());
            }

            if (mJob.getPrintSettings().getComputerName() != null) {
                startJobParam.setComputerName(mJob.getPrintSettings()
                                             .getComputerName());
            }

            command = mCommand.getStartJob(startJobParam);
        } catch (CLSS_Exception e) {
            Mes.e("");
            return -1;
        }

        int rc = -1;
        int sum = 0;
        byte[] commandBytes = command.getBytes(CoreSpec.DEFAULT_CHARSET);
        // After a short write the rest is written from where it stopped, every 100 ms, until the
        // whole command is out. A negative result or a cancel gives up with -1.
        while (true) {
            rc = socket.write(commandBytes,
                    sum, commandBytes.length - sum);
            if (rc == commandBytes.length - sum) {
                break;
            }

            if (rc < 0) {
                Mes.e("");
                return -1;
            }
            sum += rc;

            if (mCanceled) {
                return -1;
            }
            Util.sleep(JOB_END_CHECK_CYCLE_MILLIS);
        }

        // From here StatusPollingThread starts sending GetStatus requests and can match this job's
        // token.
        mStartJobSent = true;

        // The wait sits in a loop, so a wake-up without an id, a cancel or a fatal error just
        // waits again; stopPrint and the polling thread both notify mLock.
        synchronized (mLock) {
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
     * Writes the SendData header announcing length bytes, in format 2 when printMethod is 2 and
     * format 3 otherwise; returns true only when the whole header was written with no cancel.
     */
    private boolean sendPrintData(Port9100Socket socket, int jobID, int length,
            int printMethod) {
        boolean result = false;

        try {
            CLSSSendDataParam printDataParam = new CLSSSendDataParam();
            printDataParam.setDataSize(length);
            // set jobid
            printDataParam.setJobID(mSendJobId);
            if (printMethod == 2) {
                printDataParam.setFormat(2);
            } else {
                printDataParam.setFormat(3);
            }
            // Send SendData command
            String sendDataCommand = mCommand.getSendData(printDataParam);
            byte[] commandBytes = sendDataCommand.getBytes(CoreSpec.DEFAULT_CHARSET);
            int sum = 0;
            while (true) {
                // A partial write advances sum and the rest goes out on the next pass; a cancel
                // seen after any write aborts.
                int ret = socket.write(commandBytes, sum, commandBytes.length - sum);
                if (ret < 0) {
                    Mes.e("");
                    throw new Exception();
                }

                if (mCanceled) {
                    throw new Exception();
                }

                sum += ret;
                if (sum == commandBytes.length) {
                    break;
                }
            }
            result = true;
        } catch (Exception e) {
            Mes.e(e.toString());
        }

        return result;
    }

    /**
     * Writes EndJob for the fixed request id, resuming after partial writes. Used at the normal
     * end of a job and by PrintingThread to end a job the printer never assigned an id to; any
     * failure sets status 7, error 6 and cancels.
     */
    private void sendEndJob(Port9100Socket socket, int jobID) {
        try {
            CLSSEndJobParam endJobParam = new CLSSEndJobParam();
            // set job id
            endJobParam.setJobID(mSendJobId);
            endJobParam.setServiceType(0);
            byte[] endJobBytes = Util.getBytes(mCommand.getEndJob(endJobParam));
            // A null result from Util.getBytes is treated as a failure.
            if (endJobBytes == null) {
                throw new Exception();
            }

            int sum = 0;
            while (sum < endJobBytes.length) {
                int ret = socket.write(endJobBytes, sum, endJobBytes.length - sum);
                if (ret < 0) {
                    Mes.e("");
                    throw new Exception();
                }

                sum += ret;
            }
        } catch (Exception e) {
            setStatus(7, 6);
            mCanceled = true;
        }
    }

    /**
     * Builds one of four commands chosen by command and writes it in one write call; a build
     * failure or a negative write result throws CLSS_Exception.
     */
    private void sendCommand(Port9100Socket socket, int command, int jobID)
            throws CLSS_Exception {
        LfPrintJob job = getJob();
        String commandStr = null;

        switch (command) {
        case IVEC_COMMAND_MODE_SHIFT:
            // Generate Mode shift command
            CLSSModeShiftParam modeShiftParam = new CLSSModeShiftParam();
            modeShiftParam.setServiceType(0);
            modeShiftParam.setIjMode("1");
            modeShiftParam.setJobID(mSendJobId);
            commandStr = mCommand.getModeShift(modeShiftParam);
            break;
        case IVEC_COMMAND_END_JOB:
            // Generate end job command
            CLSSEndJobParam endParam = new CLSSEndJobParam();
            endParam.setJobID(mSendJobId);
            endParam.setServiceType(0);
            commandStr = mCommand.getEndJob(endParam);
            break;
        case IVEC_COMMAND_JOB_CONFIG:
            // Generate JobConfig command
            String dateTime = null;
            // Date and time are included only when the job says the printer supports setting the
            // time; otherwise null is passed.
            if (job.supportsSetTimeCommand()) {
                dateTime = getTime();
            }

            CLSSSetJobConfigurationParam paramOfJobConfiguration = new CLSSSetJobConfigurationParam();
            paramOfJobConfiguration.setjobID(mSendJobId);
            paramOfJobConfiguration
                    .setDateTime(dateTime);
            paramOfJobConfiguration.setDeviceSideGuide(0);
            paramOfJobConfiguration.setMediaDetec(0);
            paramOfJobConfiguration.setMismatchMode(mJob.getPrintSettings()
                    .getMismatchMode());
            // Matches the copies loop in startPrinting: the device gets the real copy count only
            // when it makes the copies itself, otherwise 1.
            if (mJob.getCanDeviceCopies()) {
                paramOfJobConfiguration.setJobCopies(mJob.getPrintSettings()
                        .getCopies());
            } else {
                paramOfJobConfiguration.setJobCopies(1);
            }
            commandStr = mCommand.getSetJobConfiguration(paramOfJobConfiguration,
                         job.getPrintCapabilityXml());
            break;
        case IVEC_COMMAND_SET_CONFIG:
            // Generate setConfig command
            CLSSSetConfigurationParam setConfigParam = new CLSSSetConfigurationParam();
            setConfigParam.setJobID(mSendJobId);
            setConfigParam.setServiceType(0);
            // Sent again for every page, after that page's size check.
            setConfigParam.setPrintSettings(mJob.getClssPrintSettings());
            commandStr = mCommand.getSetConfiguration(setConfigParam,
                            2,
                            mJob.getPrintCapabilityXml());
            break;
        default:
            throw new CLSS_Exception();
        }

        // Send command
        byte[] commandByte = commandStr.getBytes(CoreSpec.DEFAULT_CHARSET);
        int ret = socket.write(commandByte, 0, commandByte.length);
        if (ret < 0) {
            Mes.e("");
            throw new CLSS_Exception();
        }
    }

    /**
     * Sends SetPageConfiguration only when another page follows and the job reports a non-zero
     * next-page capability; that capability value becomes the next-page field.
     */
    private void sendPageConfigCommandIfNecessary(Port9100Socket socket, int jobID,
                    boolean hasNextPage) throws CLSS_Exception {
        LfPrintJob job = getJob();
        int nextPage = 0;

        if (hasNextPage) {
            nextPage = job.getNextPageCommandCapability();
        }

        if (nextPage != 0) {
            CLSSSetPageConfigurationParam pageConfigParam = new CLSSSetPageConfigurationParam();
            // set job id of SetPageConfig command
            pageConfigParam.setjobID(mSendJobId);
            pageConfigParam.setNextPage(nextPage);
            pageConfigParam.setPreraration(0);
            String command = mCommand.getSetPageConfiguration(pageConfigParam);
            byte[] commandByte = command.getBytes(CoreSpec.DEFAULT_CHARSET);
            int ret = socket.write(commandByte, 0, commandByte.length);
            if (ret < 0) {
                Mes.e("");
                throw new CLSS_Exception();
            }
        }
    }

    /**
     * Local time as 14 digits, yyyyMMddHHmmss, for the job configuration.
     */
    private String getTime() {
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

        return sdf.format(now);
    }

    /**
     * Returns 0 once the printing thread is started, or -1 if another worker is printing or this
     * one has left status 1. The print file list is read before the checks, so a refused call
     * still replaces mPrintFiles.
     */
    public int startPrint(PrintCallback callback) {
        mPrintFiles = getJob().getPrintFiles();

        // compareAndSet claims the static flag atomically, so two concurrent calls cannot both
        // start.
        if (!sWorking.compareAndSet(false, true)) {
            return -1;
        }

        // The flag is released here because no thread will run to clear it.
        if (getStatus() != 1) {
            sWorking.set(false);
            return -1;
        }

        mCallback = callback;
        new PrintingThread().start();

        return 0;
    }

    /**
     * Runs the job from socket open to final status, holding the power lock throughout, starting
     * status polling once the socket is open and, on failure, trying to make the printer drop the
     * job before the socket closes.
     */
    private class PrintingThread extends Thread {
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            LfPrintJob job = getJob();
            int result = START_PRINT_ERROR_INITIAL_VALUE;
            Port9100Socket socket = null;

            try {
                PowerControllerSingleton.getInstance(job.getContext().getApplicationContext())
                        .lock();

                String ipAddress = job.getIpAddress();
                // Returning inside try still runs the finally block, which releases the power lock
                // and clears sWorking.
                if (ipAddress == null) {
                    setStatus(7, 6);
                    return;
                }

                // openSocket retries until it opens or the job is canceled, so null here means a
                // cancel.
                socket = openPort9100Socket(ipAddress);
                if (socket == null) {
                    setStatus(7, 6);
                    return;
                }

                startPollingStatus(job.getIpAddress());
                result = startPrinting(socket, job.getTotalPageNum());
                if (result != START_PRINT_SUCCESS) {
                    // If the printing fails, wait for an assigned jobid
                    // for some time to cancel.
                    Timeout cancelTimeout = new Timeout(CANCEL_TIMEOUT_MILLIS);
                    // While a canceled job has a start job out, no cancel sent yet, and an id that
                    // is unassigned or still active, this waits up to 5 s in 100 ms steps.
                    // StatusPollingThread ends it by sending CancelJob, which sets mCancelJobSent,
                    // or by marking the job inactive.
                    while ( mCanceled
                            && mStartJobSent
                            && !mCancelJobSent
                            && (!mJobIdAssigned.get(mJobToken)
                            || mJobIdActive.get(mJobToken) )) {

                        // With no id assigned the polling thread cannot send CancelJob, so EndJob
                        // for the fixed request id is sent at once instead.
                        if (mStartJobSent
                                && !mJobIdAssigned.get(mJobToken)) {
                            Mes.d("Send EndJob for cancel");
                            sendEndJob(socket, REQUEST_JOB_ID);
                            mCancelJobSent = true;
                            break;
                        }

                        if (cancelTimeout.over()) {
                            Mes.e("");
                            break;
                        }
                        Util.sleep(HEARTBEAT_CYCLE_MILLIS / 150);
                    }
                }
            } finally {
                // Polling is stopped only when a socket was opened, since it is started only after
                // that.
                if (socket != null) {
                    stopPollingStatus();
                    socket.close();
                }

                PowerControllerSingleton.getInstance(job.getContext().getApplicationContext())
                        .unlock();

                // A cancel by the user overrides the previous results
                if (mCanceledByUser){
                    setStatus(5);
                } else {
                    // Without a user cancel the print result picks the final status.
                    switch (result) {
                    case START_PRINT_SUCCESS:
                        // Make sure all the sheet callbacks have been called
                        int total = job.getPrintSettings().getCopies() * job.getPrintFiles().size();
                        synchronized (mLock) {
                            while (mNumPrintedSheets < total) {
                                mCallback.onSheetPrinted(++mNumPrintedSheets);
                            }
                        }
                        setStatus(3);
                        break;
                    // Results -19 and -2 come from setPrintSizeAndArea through startPrinting and
                    // become error codes 9 and 5.
                    case -19:
                        setStatus(7, 9);
                        break;
                    case -2:
                        setStatus(7, 5);
                        break;
                    // Other failures, such as -1 or the initial -99, keep the status already set.
                    default:
                        break;
                    }
                }
                // Cleared last, so a new startPrint can begin only after this job's final status
                // is set.
                sWorking.set(false);
            }

        }

        /**
         * Null when openSocket gave up because of a cancel.
         */
        private Port9100Socket openPort9100Socket(String ipAddress) {
            Port9100Socket socket = new Port9100Socket();
            if (openSocket(socket, ipAddress) != 0) {
                return null;
            }
            return socket;
        }

    }

    /**
     * Called to stop this worker and thus a current job
     * @return 0 on success
     */
    public int stopPrint() {
        // Both flags are set before the notify, so the wait in sendStartJob sees the cancel when
        // it wakes. The page wait on mPageLock is not notified and notices the cancel at its next 10
        // s timeout.
        mCanceledByUser = true;
        mCanceled = true;

        synchronized (mLock) {
            mLock.notify();
        }

        // Always 0; the job stops asynchronously once the threads see the flags.
        return 0;
    }

    /**
     * Latest support code from a status reply; null until one is accepted.
     */
    public String getSupportCode() {
        return mCurrentSupportCode;
    }

    // start new thread to get status
    private void startPollingStatus(String ipAddress) {
        Mes.d("Start polling status");
        // A new polling thread is created per call; stopPollingStatus stops the one stored last.
        mStatusPollingThread = new StatusPollingThread(ipAddress);
        mStatusPollingThread.start();
    }

    /**
     * Polls the printer over a fresh ChmpSocket each cycle while a start job is out: first to
     * learn the id matching mJobToken and wake sendStartJob, then to report progress and errors
     * through setStatus and to send CancelJob once the job is canceled.
     */
    private class StatusPollingThread extends Thread {
        /**
         * Set by cancel() from the printing thread and checked after every 100 ms step.
         */
        private boolean mStopped = false;
        private static final int ONE_WAIT_MILLISECONDS = 100;
        /**
         * Cycle while waiting for the id; updateStatus switches to 4 s while printing and 1 s
         * while the printer reports an error.
         */
        private static final int POLLING_CYCLE_MILLISECONDS_ON_GETTING_JOB_ID = ONE_WAIT_MILLISECONDS;
        private static final int POLLING_CYCLE_MILLISECONDS_ON_PRINTING = 4 * 1000;
        private static final int POLLING_CYCLE_MILLISECONDS_ON_ERROR = 1 * 1000;

        private int mPollingCycle = POLLING_CYCLE_MILLISECONDS_ON_GETTING_JOB_ID;

        private String mIpAddress;

        public StatusPollingThread(String ipAddress) {
            mIpAddress = ipAddress;
        }

        public void cancel() {
            mStopped = true;
        }

        public void run() {
            // The loop runs until cancel(): first it learns the job id, then it reports the job's
            // progress and sends CancelJob.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            for ( ; ; ) {
                // wait one polling cycle; only one step while the start job command is not sent
                for (int i = mPollingCycle / ONE_WAIT_MILLISECONDS; i > 0; i--) {
                    Util.sleep(ONE_WAIT_MILLISECONDS);
                    if (mStopped) {
                        Mes.d("Status polling thread terminated");
                        return;
                    } else if (!mStartJobSent) {
                        break;
                    }
                }
                // With no start job out, the cycle drops back to 100 ms and no request is made.
                if (!mStartJobSent) {
                    mPollingCycle = POLLING_CYCLE_MILLISECONDS_ON_GETTING_JOB_ID;
                    continue;
                }

                // start socket to get status
                ChmpSocket socket = new ChmpSocket(0);
                // A new status socket is opened each cycle and closed in finally; an open failure
                // skips to the next cycle with no status change.
                int ret = socket.open(mIpAddress);
                if (ret != 0) {
                    Mes.e("");
                    // if socket can't open, wait for next polling cycle.
                    continue;
                }

                try {
                    // a single status request; break skips the rest of it
                    do {
                        int jobID = mJobId.get();

                        CLSSGetStatusParam getStatusParam = new CLSSGetStatusParam();
                        getStatusParam.setServiceType(0);
                        // Until an id is known GetStatus carries no job id; afterwards it carries
                        // the fixed request id.
                        if (jobID < 0) {
                            getStatusParam.setJobID(null);
                        } else {
                            getStatusParam.setJobID(mSendJobId);
                        }
                        String statusCommand = mCommand.getGetStatus(getStatusParam);

                        if (statusCommand == null) {
                            break;
                        }
                        byte[] commandBytes = statusCommand
                                        .getBytes(CoreSpec.DEFAULT_CHARSET);
                        int rc = socket.write(commandBytes, 0, commandBytes.length);
                        // A short or failed write ends this request; the next cycle tries again.
                        if (rc != commandBytes.length) {
                            // communication fail
                            break;
                        }
                        // receive reply
                        byte[] replyBytes = socket.read();
                        if (replyBytes == null) {
                            Mes.e("");
                            break;
                        }
                        String reply = new String(replyBytes, 0, replyBytes.length,
                                CoreSpec.DEFAULT_CHARSET);
                        // Read once so the parse and the map updates below use the same token even
                        // if startPrinting replaces it.
                        String jobToken = mJobToken;

                        // Parses the reply against the token; result 0 means the printer reported
                        // a job matching it.
                        CLSSStatusResponsePrint responseInfo =
                            new CLSSStatusResponsePrint(reply, jobToken, 2);
                        if (responseInfo.result == 0) {
                            // job id unassigned
                            if ( !mJobIdAssigned.get(jobToken)
                                    && responseInfo.status != 3
                                    && responseInfo.status != 4
                                    && responseInfo.status != 9){
                                try {
                                    int jobIdInt = Integer.parseInt(responseInfo.jobID);
                                    if (jobIdInt > 0) {
                                        Mes.d("jobId = " + jobIdInt
                                                + ", jobToken = " + jobToken);
                                        // Stored before the notify so the loop in sendStartJob
                                        // sees it when it wakes.
                                        mJobId.set(jobIdInt);
                                        mJobIdActive.put(jobToken, true);
                                        mJobIdAssigned.put(jobToken, true);
                                        synchronized (mLock) {
                                            mLock.notify();
                                        }
                                    }
                                } catch (NumberFormatException ex) {
                                    Mes.e("");
                                }
                            // job id assigned, or the printer reports status 3, 4 or 9
                            } else {

                                updateStatus(responseInfo);

                                // Cancel the print task when mCanceled is set to true and
                                // the cancel job is not sent yet
                                if (mCanceled && !mCancelJobSent) {
                                    String cancelJobCommand;
                                    try {
                                        CLSSCancelJobParam cancelJobParam = new CLSSCancelJobParam();
                                        cancelJobParam.setServiceType(0);
                                        // CancelJob carries the printer-assigned id padded to
                                        // eight digits, e.g. 123 becomes "00000123", rather than
                                        // the fixed request id.
                                        cancelJobParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobID));
                                        cancelJobCommand = mCommand.getCancelJob(cancelJobParam);
                                    } catch (CLSS_Exception e) {
                                        Mes.e("");
                                        break;
                                    }

                                    Mes.d("Cancel printing [jobId = "
                                            + jobID + ", jobToken = " + jobToken + "]");
                                    socket.write(cancelJobCommand.getBytes(CoreSpec.DEFAULT_CHARSET),
                                            0, cancelJobCommand.length());
                                    // Set right after this single write, so the polling thread
                                    // sends CancelJob once at most.
                                    mCancelJobSent = true;
                                }
                            }
                        } else {
                            // Any non-zero result marks the job no longer active, which lets
                            // PrintingThread's cancel wait end.
                            mJobIdActive.put(jobToken,false);
                            // Result 1 before an id is assigned is reparsed without the token to
                            // read the printer's general state: details 1, 2, 3, 4 and 7 give
                            // status 6, error 7; 6 and 65535 give status 2; any other detail gives
                            // status 6, error 1.
                            if ( responseInfo.result == 1
                                    && !mJobIdAssigned.get(jobToken) ) {

                                Mes.d("No job Id matching " + jobToken);
                                CLSSStatusResponsePrint resInfoNoJob =
                                    new CLSSStatusResponsePrint(reply, 2);

                                if (resInfoNoJob.result == 0) {
                                    // report the printer status
                                    switch (resInfoNoJob.statusDetail) {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 7:
                                        setStatus(6, 7);
                                        break;

                                    case 6:
                                    case 65535:
                                        setStatus(2);
                                        break;

                                    default:
                                        setStatus(6, 1);
                                        break;
                                    }
                                } else {
                                    Mes.d("responseInfo.result =");
                                    Mes.d(String.valueOf(resInfoNoJob.result));
                                    // communication error
                                    setStatus(6, 1);
                                }
                            } else {
                                // Other non-matching results are only logged.
                                Mes.e("");
                            }
                        }
                    } while (false);
                } catch (CLSS_Exception e) {
                    Mes.e("");
                } finally {
                    socket.close();
                }
            }
        }

        /**
         * Maps a matched reply onto setStatus, the polling cycle and sheet callbacks. Replies
         * without a job id are ignored, as are all replies after a cancel that was not by the
         * user, so a status set by the printing thread is not overwritten.
         */
        private void updateStatus(CLSSStatusResponsePrint info) {
            if (info == null || info.jobID == null) {
                return;
            }
            // A job that failed (canceled, not by the user) keeps its status while it is canceled.
            if (mCanceled && !mCanceledByUser) {
                return;
            }
            // Stored before the status branches, so it follows every accepted reply.
            mCurrentSupportCode =  info.support_codeID;
            int status = info.status;
            int completed = info.complete_impression;

            // Printer status 6 is handled as a cancel at the printer: both flags are set so
            // printing stops, and status 4 is reported, which setStatus keeps as 4 under a user
            // cancel.
            if (status == 6){
                mCanceled = true;
                mCanceledByUser = true;
                setStatus(4);
                return;
            }

            // Printer statuses 3, 4 and 9 switch to the 1 s cycle and map the detail: 1, 2, 3, 4,
            // 7 and any unlisted detail give status 6, error 7; 6 and 65535 give status 2.
            if (status == 3
                    || status == 4
                    || status == 9) {
                mPollingCycle = POLLING_CYCLE_MILLISECONDS_ON_ERROR;
                switch (info.statusDetail) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 7:
                    setStatus(6, 7);
                    break;

                case 6:
                case 65535:
                    setStatus(2);
                    break;

                default:
                    setStatus(6, 7);
                    break;
                }
            } else {
                // Any other printer status means printing goes on: status 2 and the 4 s cycle.
                setStatus(2);
                mPollingCycle = POLLING_CYCLE_MILLISECONDS_ON_PRINTING;
                // update printed value
                synchronized (mLock) {
                    // Raises the sheet count to the printer's completed impressions with one
                    // callback per sheet; a count of 1 with 3 completed gives callbacks for 2 and
                    // 3, and a lower completed count does nothing.
                    while (mNumPrintedSheets < completed) {
                        mCallback.onSheetPrinted(++mNumPrintedSheets);
                    }
                }
            }

        }
    }

    private void stopPollingStatus() {
        // Only sets the stop flag and does not wait; a request in progress completes, and the
        // thread ends within its next 100 ms step.
        mStatusPollingThread.cancel();
        Mes.d("Stop polling status");
    }

    /**
     * Appends a page for a job whose pages arrive during printing and wakes every waiter on
     * mPageLock, so startPrinting rechecks the list size.
     */
    protected synchronized void addPrintPage(PrintFile page) {
        mPrintFiles.add(page);

        synchronized (mPageLock) {
            mPageLock.notifyAll();
        }
    }
}
