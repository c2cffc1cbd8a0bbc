/*
 * Sends a print job to a printer over a BjnpSocket as a series of CLSS commands, on a background
 * thread. startPrint claims a process-wide flag and starts PrintingThread. That thread opens the
 * socket, may set the printer clock in a job of its own, and then runs PrintLooper. PrintLooper
 * runs one start-job, configuration, data and end-job exchange per sheet, streaming each page file
 * (decrypted when needed), while update_status turns status replies into setStatus reports. The
 * force_cancel flag is shared by every loop: stopPrint and internal failures set it, and each wait
 * or send checks it and unwinds. addPrintPage may append pages while printing runs and wakes the
 * looper through mLock.
 */
package jp.co.fenrovex.bsd.ad.sdk.cs.print;

import android.content.Context;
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
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.CipherInputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSEndJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSModeShiftParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSendDataParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetJobConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStartJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PowerControllerSingleton;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallback;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallbackExtension;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;

/**
 * One instance serves one CsPrintJob. Status and error code go through the PrintWorker methods
 * getStatus, getErrorCode and setStatus, and this class keeps only its own cancel flags and
 * socket.
 */
class BjnpPrintWorker extends PrintWorker {

    /**
     * A 1 s delay: the pause after a null status read during page data, and the age after which
     * printLooperBase starts pausing between chunks.
     */
    private static final int TIMEOUT_WAITABIT = 1000;
    /**
     * Time spent writing page data in printLooperBase between two status reads: 4 s.
     */
    private static final int READ_TIMEOUT = 1000 * 4;
    /**
     * Window in which checkStatus waits for one status reply: 2 s.
     */
    private static final int READ_TIMEOUT4ERROR = 1000 * 2;
    /**
     * When the current error code equals this value, PrintLooper keeps it on failure; any other
     * error code is replaced by (7,6).
     */
    private static final int TIMEOUT_FILE_NOT_FOUND = 5;

    /**
     * Return values of update_status: keep reading, stopPrint has already been called, or the
     * printer reported status detail 2 (a forced stop).
     */
    private static final int UPDATE_READLOOP = 0;
    private static final int UPDATE_CONTINUED = 1;
    private static final int UPDATE_FORCE_STOPED = -1;

    /**
     * A null Uri marks a blank filler page; printLooperBase renders any PrintFile with a null Uri
     * as a white bitmap.
     */
    private static final Uri WHITE_PAGE_PATH = null;
    /**
     * Static, so at most one worker of this class prints at a time in the process. startPrint
     * claims it with compareAndSet, and the printing thread clears it as its last step.
     */
    private static AtomicBoolean sWorking = new AtomicBoolean();

    /**
     * Set by stopPrint and by internal failures, and checked by every wait and send loop so that
     * they unwind. Nothing in this class clears it, so a worker runs a single job.
     */
    private boolean force_cancel = false;
    /**
     * Set only by stopPrint. It separates a cancel by the caller from an internal abort and drives
     * the status rewriting in setStatus.
     */
    private boolean flg_canceling = false;
    /**
     * Sheets finished across all copies, passed to onSheetPrinted.
     */
    private int mNumPrintedSheets = 0;
    private Context mContext;
    /**
     * The job's page list, assigned in startPrint. addPrintPage appends to it, and fast-mode
     * PrintLooper waits on mLock for it to grow.
     */
    private List<PrintFile> mPrintFiles;
    private PrintCallback mCallback;
    private CsPrintJob mJob;
    /**
     * Support code taken from the last status reply that update_status parsed.
     */
    private String stat_current_support_code = null;
    private CLSSMakeCommand mCommandGenerator = new CLSSMakeCommand();
    /**
     * Monitor for page arrival: addPrintPage notifies it and PrintLooper waits on it.
     */
    private final Object mLock = new Object();
    /**
     * Socket of the running thread, kept so stopPrint can raise its stop flag.
     */
    private BjnpSocket m_socket = null;
    /**
     * Status detail of the last status 3 or 4 reply, read by checkStatus and by sendCommand after
     * SETCONFIG.
     */
    private int mStatusDetail;

    BjnpPrintWorker(CsPrintJob job) {
        super(job);
        mJob = job;
        mContext = job.getContext();
    }

    /**
     * Appends a page that becomes available after printing has started. It waits up to 30 × 100 ms
     * = 3 s for startPrint to assign mPrintFiles, and drops the page if that does not happen or a
     * cancel arrives. It then wakes the fast-mode loop in PrintLooper, which waits on mLock until
     * the list holds the page it needs.
     */
    @Override
    protected synchronized void addPrintPage(PrintFile pf){

        int cnt = 0;
        while( null == mPrintFiles && cnt < 30 ){
            Util.sleep(100);
            if(force_cancel){
                return;
            }
            cnt++;
        }
        if(null == mPrintFiles){
            return;
        }

        mPrintFiles.add(pf);

        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    /**
     * Opens the socket to ipaddress and retries until BjnpSocket.open returns 0. A return of -1
     * reports (6,1) and any other nonzero value reports (6,6). With throwException false it waits
     * 5 × 100 ms, checking force_cancel, and retries on the same socket object, so the only exits
     * are success or an exception caused by a cancel.
     */
    public BjnpSocket open(String ipaddress, boolean throwException) throws Exception{

        BjnpSocket sock = new BjnpSocket();
        // A cancel that arrives before the first attempt aborts at once.
        if(force_cancel){
            throw new Exception();
        }

        int ret;
        int wcnt;
        while (true) {

            Mes.d("");

            ret = sock.open(ipaddress);

            if (ret == 0) {
                break;

            } else if (ret == -1) {
                setStatus(6, 1);
                if(throwException) {
                    throw new Exception();
                }

            }else {
                setStatus(6, 6);
                if(throwException) {
                    throw new Exception();
                }
            }

            wcnt = 0;
            while (true) {
                if (wcnt >= 5){
                    break;
                }
                if (force_cancel){
                    throw new Exception();
                }
                Util.sleep(100);
                wcnt++;
            }
        }

        return sock;
    }

    /**
     * Sets the printer clock in a job of its own: start job, mode shift, the BJL SetTime block,
     * end job. Returns true on success. On any failure it sets force_cancel so the printing thread
     * stops, and reports (7,6) unless the failure came from an existing cancel.
     */
    private boolean SendSetTime(BjnpSocket sock) {

        boolean result = true;
        boolean exit_exception = false;

        try {
            Mes.i("Enter SendSetTime()");
            if (!force_cancel) {
                int jobid = sendStartJob(sock, mJob.getStartJobCommandType(), mJob.getHostEnvironment());
                // sendStartJob returns 0 on failure, so any id below 1 aborts.
                if (jobid < 1) {
                    Mes.e("");
                    throw new CLSS_Exception();

                }
                sendCommand(sock, CMD.MODESHIFT, jobid);
                sendCommand(sock, CMD.SETTIME, jobid);
                sendCommand(sock, CMD.ENDJOB, jobid);

            } else {
                result = false;
                exit_exception = true;
                throw new CLSS_Exception();
            }
        } catch (CLSS_Exception e) {
            result = false;
        }

        if (result) {
            Mes.i("ok!, SendSetTime()");
            return result;
        }
        if (!exit_exception) {
            setStatus(7, 6);
        }

        force_cancel = true;

        return result;
    }

    /**
     * Prints every copy sheet by sheet, each sheet in its own CLSS job: start job, optional
     * SETTIME_IVEC, SETCONFIG, one or two page data transfers, end job. Fast mode walks the pages
     * forward and may wait for pages still being added. Otherwise it walks from the last page back
     * to the first and needs every page already in the list. A CLSS_Exception ends the run with
     * force_cancel set.
     */
    private void PrintLooper(BjnpSocket sock, int duplex, boolean isFastMode, int pages) {

        int num = pages;

        // Both 1 and 65535 mean single-sided here; any other duplex value pairs pages front and
        // back on one sheet.
        boolean duplex_flg = (duplex != 1) && (duplex != 65535); // duplex

        // With an odd page count the last sheet would have no back, so a blank page is added.
        // Example with pages = 3, giving num = 4: in fast mode the blank goes to index 0, so
        // sheets are (0,1),(2,3); otherwise it goes to index 3, and reverse order gives sheets
        // (3,2),(1,0). In both cases the blank is on the first sheet printed.
        if (pages % 2 == 1 && duplex_flg) {
            if (isFastMode) {
                mPrintFiles.add(0, new PrintFile(WHITE_PAGE_PATH));
            }else {
                mPrintFiles.add(new PrintFile(WHITE_PAGE_PATH));
            }
            ++num;
        }

        try {
            // copies is read once. The whole page sequence, blank page included, repeats per copy,
            // and mNumPrintedSheets keeps counting across copies.
            int copies = mJob.getPrintSettings().getCopies();
            int pageCount = 0;

            while (copies-- > 0) {
                if (isFastMode) {

                    for (int j = 0; j < num; j++) {

                        if(force_cancel){
                            return;
                        }

                        // Waits in 10 s slices until addPrintPage has supplied page j, rechecking
                        // force_cancel after each wake. The wait has no overall limit.
                        synchronized (mLock) {
                            while (mPrintFiles.size() < (j + 1) && !force_cancel) {
                                try {
                                    mLock.wait(10000);
                                } catch (InterruptedException e) {
                                    Mes.e("");
                                }
                            }
                        }

                        if(force_cancel){
                            return;
                        }
                        // A page that is listed but not yet ready is polled with Util.sleep()
                        // until it is ready or a cancel arrives.
                        while(!mPrintFiles.get(j).isReady()){
                            Mes.d("Waiting for a file to be ready");
                            Util.sleep();
                            if(force_cancel){
                                return;
                            }
                        }

                        int jobid = sendStartJob(sock, mJob.getStartJobCommandType(), mJob.getHostEnvironment());
                        if (jobid < 1) {
                            throw new CLSS_Exception();

                        }
                        if(force_cancel){
                            return;
                        }
                        // Jobs that support SETTIME_IVEC carry the date in each job's
                        // configuration; the others had the clock set once by SendSetTime before
                        // this loop.
                        if (mJob.supportsSetTimeCommand()) {
                            sendCommand(sock, CMD.SETTIME_IVEC, jobid);
                        }
                        if(force_cancel){
                            return;
                        }
                        sendCommand(sock, CMD.SETCONFIG, jobid);
                        if(force_cancel){
                            return;
                        }
                        Mes.i("printing page:"+j);
                        printLooperBase(sock, jobid, mPrintFiles.get(j));
                        if(force_cancel){
                            return;
                        }
                        // For duplex, front and back go into the same job. The front is counted as
                        // a page, the back comes from index j + 1, and j is advanced so the loop
                        // increment moves on to the next sheet.
                        if (duplex_flg) { // duplex
                            if (mCallback instanceof PrintCallbackExtension) {
                                ((PrintCallbackExtension) mCallback).onPagePrinted(++pageCount);
                            }
                            print_wait();
                            int back_page = j+1;
                            Mes.i("printing page:"+back_page);
                            printLooperBase(sock, jobid, mPrintFiles.get(back_page));
                            // the back side consumed the next page
                            j = back_page;
                        }
                        if(force_cancel){
                            return;
                        }
                        if (mCallback instanceof PrintCallbackExtension) {
                            ((PrintCallbackExtension) mCallback).onPagePrinted(++pageCount);
                        }
                        // print_wait pauses about 1 s after the page data and before the end job
                        // is sent.
                        print_wait();
                        sendEndJobLoop(sock, jobid);
                        // Called after sendEndJobLoop returns, whether it succeeded or set
                        // force_cancel; in the latter case the next iteration's check stops the
                        // loop.
                        mCallback.onSheetPrinted(++mNumPrintedSheets);
                    }

                } else {

                    // Reverse order: from index num - 1 down to 0, with the back of each sheet
                    // taken from j - 1.
                    for (int j = num - 1; j >= 0; j--) {

                        if(force_cancel){
                            return;
                        }
                        while(!mPrintFiles.get(j).isReady()){
                            Mes.d("Waiting for a file to be ready");
                            Util.sleep();
                            if(force_cancel){
                                return;
                            }
                        }

                        int jobid = sendStartJob(sock, mJob.getStartJobCommandType(), mJob.getHostEnvironment());
                        if (jobid < 1) {
                            throw new CLSS_Exception();

                        }
                        if(force_cancel){
                            return;
                        }
                        if (mJob.supportsSetTimeCommand()) {
                            sendCommand(sock, CMD.SETTIME_IVEC, jobid);
                        }
                        if(force_cancel){
                            return;
                        }
                        sendCommand(sock, CMD.SETCONFIG, jobid);
                        if(force_cancel){
                            return;
                        }
                        Mes.i("printing page:"+j);
                        printLooperBase(sock, jobid, mPrintFiles.get(j));
                        if(force_cancel){
                            return;
                        }
                        // Same pairing as in fast mode, but the back page is the previous index
                        // and j steps down past it.
                        if (duplex_flg) {
                            if (mCallback instanceof PrintCallbackExtension) {
                                ((PrintCallbackExtension) mCallback).onPagePrinted(++pageCount);
                            }
                            print_wait();
                            int back_page = j - 1;
                            Mes.i("printing page:"+back_page);
                            printLooperBase(sock, jobid, mPrintFiles.get(back_page));
                            // the back side consumed the previous page
                            j = back_page;
                        }
                        if(force_cancel){
                            return;
                        }
                        if (mCallback instanceof PrintCallbackExtension) {
                            ((PrintCallbackExtension) mCallback).onPagePrinted(++pageCount);
                        }
                        print_wait();
                        sendEndJobLoop(sock, jobid);
                        mCallback.onSheetPrinted(++mNumPrintedSheets);
                    }
                }

            }
        } catch (CLSS_Exception ce) {
            Mes.e("");
            // An error code already equal to TIMEOUT_FILE_NOT_FOUND is kept; any other failure is
            // reported as (7,6).
            if (getErrorCode() != TIMEOUT_FILE_NOT_FOUND){
                setStatus(7, 6);
            }
            force_cancel = true;
        }
    }

    /**
     * Sleeps up to 10 × 100 ms and returns early on a cancel.
     */
    private void print_wait(){
        int cnt = 0;
        while (true) {
            if (cnt >= 10){
                break;
            }
            if (force_cancel){
                return;
            }
            Util.sleep(100);
            cnt++;
        }
    }

    /**
     * Sends one page's bytes inside job jobid. It works out the byte count, announces it with
     * SendData, then streams the data in 4096-byte chunks while reading a status reply now and
     * then. Any failure sets force_cancel, and also reports (7,6) unless the stop came from
     * force_cancel itself.
     */
    private void printLooperBase(BjnpSocket sock, int jobid, PrintFile pf){

        InputStream is = null;
        CipherInputStream cis = null;
        int size;
        int cnt;
        int length;
        String status_str = null;
        byte[] buffer = new byte[4096];
        CLSSResponseCommon commonresponse = null;
        Bitmap bmp;
        ByteBuffer b;

        boolean exit_exception = false;

        try {
            if (pf.getUri() == null) {
                // White page
                bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                bmp.eraseColor(Color.argb(255, 255, 255, 255)); // White
                b = ByteBuffer.allocate(bmp.getHeight() * bmp.getRowBytes());
                bmp.copyPixelsToBuffer(b);
                is = new ByteArrayInputStream(b.array());
                size = is.available();

            } else {
                is = mContext.getContentResolver().openInputStream(pf.getUri());
                if (is == null) {
                    Mes.e("");
                    throw new Exception("");
                }
                // The size announced to SendData must be the decrypted length, which can only be
                // known by reading. That pass consumes the stream, so both streams are opened
                // again from the Uri.
                if (pf.isEncrypted()) {
                    cis = pf.getCipherProvider().getCipherInputStream(is, pf);
                    if (cis == null) {
                        Mes.e("");
                        throw new Exception("");
                    }

                    // count the decrypted size, then reopen the stream
                    size = 0;
                    while (cis.read() > -1) {
                        size++;
                    }

                    cis.close();
                    is.close();

                    is = mContext.getContentResolver().openInputStream(pf.getUri());
                    if (is == null) {
                        Mes.e("");
                        throw new Exception("");
                    }

                    cis = pf.getCipherProvider().getCipherInputStream(is, pf);
                    if (cis == null) {
                        Mes.e("");
                        throw new Exception("");
                    }
                } else {
                    // For unencrypted content, the announced size is whatever available() reports
                    // on the freshly opened stream.
                    size = is.available();
                }
            }
        } catch (Exception e) {

            Mes.e(e.toString());
            if(cis != null){
                try {
                    cis.close();
                }catch(Exception e2){
                    ;
                }
            }
            if(is != null){
                try {
                    is.close();
                }catch(Exception e2){
                    ;
                }
            }
            // An open failure fails the job, as a failed send does; force_cancel ends the wait
            // below at once and makes the caller stop.
            setStatus(7, 6);
            force_cancel = true;
            cnt = 0;
            while (true) {
                if (cnt >= 50){
                    return;
                }
                if (force_cancel){
                    return;
                }
                Util.sleep(100);
                cnt++;
            }
        }
        try {
            // sendSendData returns false on a cancel, a forced stop or a command that cannot be
            // built; the page data is then not sent.
            if(!sendSendData(sock, jobid, size)){
                Mes.e("");
                throw new Exception();
            }

            length = 0;
            cnt = 0;

            byte[] read_byte = null;
            int write_stat=0;
            boolean force_stopped;

            // to_read schedules a status read every 4 s of writing. to_wait is set once and never
            // reset here, so once it reports over, a Util.sleep() pause precedes each later chunk.
            Timeout to_read = new Timeout(READ_TIMEOUT);
            Timeout to_wait = new Timeout(TIMEOUT_WAITABIT);

            while (true) {
                if(force_cancel){
                    exit_exception = true;
                    throw new Exception();
                }

                if(to_wait.over()){
                    Mes.i("Wait a bit!");
                    Util.sleep();
                }

                if(cis == null){
                    length = is.read(buffer);
                }else{
                    length = cis.read(buffer);
                }
                // A read of -1 or 0 ends the page.
                if (length < 1) {
                    break;
                }

                cnt = 0;
                while (true) {

                    // Writes the chunk until all of its bytes are out; a negative write result
                    // aborts the page.
                    write_stat = sock.write(buffer, cnt, (length - cnt));
                    if(write_stat < 0){
                        Mes.e("");
                        throw new Exception();
                    }
                    cnt += write_stat;

                    // Reads until a status reply arrives, then goes back to writing. A null read
                    // sleeps 1 s. After a forced stop, replies are ignored, and only force_cancel
                    // ends the loop.
                    if(to_read.over()){
                        force_stopped = false;
                        while(true){
                            if(force_cancel){
                                exit_exception = true;
                                throw new Exception();
                            }
                            read_byte = sock.read();
                            if(read_byte == null){
                                Mes.e("");
                                Util.sleep(TIMEOUT_WAITABIT);
                                continue;
                            }
                            // after a forced stop, keep reading until canceled
                            if (!force_stopped) {
                                status_str = new String(read_byte, 0,
                                        read_byte.length, "UTF-8");
                                commonresponse = new CLSSResponseCommon(status_str);
                                write_stat = update_status(jobid, commonresponse, status_str);
                                if (write_stat == UPDATE_FORCE_STOPED) {
                                    force_stopped = true;
                                }
                                // UPDATE_CONTINUED is returned after update_status has called
                                // stopPrint. The next pass of the outer loop then ends the page
                                // through force_cancel.
                                if (write_stat != UPDATE_FORCE_STOPED) {
                                    // to_read is rearmed only here, so the next status read is
                                    // another READ_TIMEOUT away.
                                    to_read.SetTimeout(READ_TIMEOUT);
                                    break;
                                }
                            }

                            Util.sleep(500);
                        }
                    }
                    if (cnt >= length){
                        break;
                    }
                }
            }

        }catch(Exception e) {
            // exit_exception is true only for stops caused by force_cancel, which therefore report
            // no error.
            if (!exit_exception) {
                setStatus(7, 6);
            }
            force_cancel = true;
        }finally{
            // Both streams are closed on every exit; for encrypted pages the underlying stream is
            // closed before the cipher stream.
            if (null != is){
                try{
                    is.close();
                }catch (IOException ge){
                }
            }
            if (null != cis){
                try{
                    cis.close();
                }catch (IOException ge){
                }
            }
        }
    }


    /**
     * Interprets one status reply for job jobid and reports it through setStatus. Returns
     * UPDATE_READLOOP to keep going, UPDATE_CONTINUED after calling stopPrint for status 6, and
     * UPDATE_FORCE_STOPED for status detail 2, which is reported as (7,3). A negative jobid
     * accepts replies for any job, and a job id that fails to parse is accepted as well.
     */
    private int update_status(int jobid, CLSSResponseCommon commonres, String status_str) {
        if (commonres == null) {
            return UPDATE_READLOOP;
        }
        if (commonres.jobID == null) {
            return UPDATE_READLOOP;
        }

        try {
            // sendStartJob passes 0, so while a job is being started only replies whose job id
            // parses to 0, or fails to parse, are taken in.
            if (jobid >= 0) {
                if (Integer.parseInt(commonres.jobID) != jobid){
                    return UPDATE_READLOOP;
                }
            }
        } catch (Exception ex) {
            Mes.d("");
        }

        CLSSStatusResponsePrint statusResponse = null;
        try {
            statusResponse = new CLSSStatusResponsePrint(status_str, 1);
        } catch (CLSS_Exception ce) {
            Mes.e("");
        }
        if (statusResponse == null) {
            return UPDATE_READLOOP;
        }
        // The support code is stored before the response == 2 check, so getSupportCode reflects
        // even replies that are otherwise ignored.
        stat_current_support_code = statusResponse.support_codeID;
        int status = statusResponse.status;

        if (commonres.response == 2) {
            return UPDATE_READLOOP;

        } else if (status == 6) {
            stopPrint();
            return UPDATE_CONTINUED;

        } else if(status == 3 || status == 4){
            int nStatusDetail = statusResponse.statusDetail;
            mStatusDetail = nStatusDetail;

            if (nStatusDetail == 1) {
                setStatus(6, 7);

            } else if (nStatusDetail == 2) {
                setStatus(7, 3);
                return UPDATE_FORCE_STOPED;
            } else if (nStatusDetail == 3) {
                setStatus(6, 4);

            } else if (nStatusDetail == 4) {
                setStatus(6, 2);

            } else if (nStatusDetail == 6) {
                setStatus(6, 1);

            } else if (nStatusDetail != 65535) {
                setStatus(6, 7);

            } else {
                setStatus(2);
            }

        } else {
            setStatus(2);

        }
        return UPDATE_READLOOP;
    }

    /**
     * Opens a CLSS job and returns the job id the printer assigns, or 0 on failure or cancel. It
     * writes StartJob, then reads a reply every 500 ms until one with operation 8 arrives, whose
     * jobID becomes the result. It then drains one status reply through checkStatus.
     */
    private int sendStartJob(BjnpSocket sock, int startcmd, int envid) {
        int jobid = 0;
        int wlen, sendlen;
        int wcnt;
        byte[] wbuf;
        byte[] buffer;
        CLSSResponseCommon commonresponse = null;
        String command;
        String resstr = null;

        try {
            CLSSStartJobParam JobParam = new CLSSStartJobParam();
            JobParam.setServiceType(0);
            JobParam.setHostEnvID(envid);
            // The request carries a fixed id formatted as eight digits, 00000002; the reply
            // supplies the id used afterwards.
            String clss_jobid = String.format(Locale.ENGLISH, "%1$08d", 2);
            JobParam.setJobID(clss_jobid);
            JobParam.setBidi("1");

            // startcmd is a bit set: bit 0 goes to setKeyMisdetection and bit 1 to
            // setForcepmdetection. For example, startcmd = 3 passes 1 and 2.
            JobParam.setKeyMisdetection((startcmd & 1));
            JobParam.setForcepmdetection((startcmd & 2));

            command = mCommandGenerator.getStartJob(JobParam);
            wbuf = Util.getBytes(command);
            if (wbuf == null) {
                Mes.e("");
                return 0;
            }
            wlen = wbuf.length;
            sendlen = 0;

            while (true) {
                if (force_cancel){
                    throw new Exception();
                }

                // Once the command is fully written, later passes only read. A negative write is
                // retried after 500 ms, with no limit other than a cancel.
                if (sendlen < wlen) {
                    wcnt = sock.write(wbuf, sendlen, (wlen - sendlen));
                    if (wcnt < 0) {
                        Mes.e("Send Command Error");
                        Util.sleep(500);
                        continue;
                    }
                    sendlen += wcnt;
                }

                Util.sleep(500);
                buffer = sock.read();
                if(buffer == null){
                    Mes.e("");
                    Util.sleep(500);
                    continue;
                }

                resstr = new String(buffer, 0, buffer.length, "UTF-8");
                commonresponse = new CLSSResponseCommon(resstr);

                if (commonresponse.operationID == 8) {

                    jobid = Integer.parseInt(commonresponse.jobID);
                    Mes.i("ok, StartJob : jobid = " + jobid);
                    checkStatus(sock, jobid);
                    break;

                } else if ((commonresponse.operationID == 14) 
                        && (UPDATE_FORCE_STOPED == update_status(0, commonresponse, resstr))) {
                    throw new Exception();
                }
            }            
        } catch (Exception ex) {
            Mes.e("");
        }

        return jobid;
    }

    /**
     * Announces a data transfer of datalen bytes for jobid, in format 2 when the job's print
     * method is 2 and format 3 otherwise. Returns true once the command is fully written. Replies
     * are read only between partial writes, and a forced-stop status among them makes it return
     * false.
     */
    private boolean sendSendData(BjnpSocket sock, int jobid, int datalen) {
        boolean result = false;
        int wlen, sendlen;
        int wcnt;
        byte[] wbuf;
        byte[] buffer;
        CLSSResponseCommon commonresponse = null;
        String command;
        String resstr = null;

        try {
            CLSSSendDataParam DataParam = new CLSSSendDataParam();
            DataParam.setDataSize(datalen);
            String clss_jobid = String.format(Locale.ENGLISH, "%1$08d", jobid);
            DataParam.setJobID(clss_jobid);
            if (mJob.getPrintMethod() == 2) {
                DataParam.setFormat(2);
            } else {
                DataParam.setFormat(3);
            }

            command = mCommandGenerator.getSendData(DataParam);
            wbuf = Util.getBytes(command);
            if (wbuf == null) {                
                throw new Exception();
            }
            wlen = wbuf.length;
            sendlen = 0;

            while (true) {
                if (force_cancel){
                    throw new Exception();
                }

                wcnt = sock.write(wbuf, sendlen, (wlen - sendlen));
                if (wcnt < 0) {
                    Mes.e("");
                    Util.sleep(500);
                    continue;
                }               
                sendlen += wcnt;

                // A command written in a single call leaves without reading any reply.
                if (sendlen >= wlen) {
                    break;
                }
                Util.sleep(500);
                buffer = sock.read();
                if(buffer == null){
                    Mes.e("");
                    Util.sleep(500);
                    continue;
                }

                resstr = new String(buffer, 0, buffer.length, "UTF-8");
                commonresponse = new CLSSResponseCommon(resstr);

                if ((commonresponse.operationID == 14) 
                        && (UPDATE_FORCE_STOPED == update_status(jobid,
                        commonresponse, resstr))) {
                    Mes.e("Force Stoped");
                    throw new Exception();
                }
            }
            result = true;

        } catch (Exception ex) {
            Mes.e(ex.toString());
            result = false;

        }
        return result;
    }

    /**
     * Closes job jobid. It reads one status reply, writes EndJob, then reads until an operation-10
     * reply for this job with response 1. It returns normally only on that reply when no forced
     * stop was seen; every other exit sets force_cancel.
     */
    private void sendEndJobLoop(BjnpSocket sock, int jobid) {

        boolean exit_exception = false;

        try {

            checkStatus(sock, jobid);

            if (!force_cancel) {
                CLSSEndJobParam JobParam = new CLSSEndJobParam();
                String clss_jobid = String.format(Locale.ENGLISH, "%1$08d", jobid);
                JobParam.setJobID(clss_jobid);
                JobParam.setServiceType(0);

                String strCmd = mCommandGenerator.getEndJob(JobParam);
                byte[] wbuf = Util.getBytes(strCmd);
                if (wbuf == null) {                    
                    throw new Exception();
                }
                int sendlen = 0;
                byte[] buffer;
                CLSSResponseCommon commonresponse = null;
                String resstr = null;

                while (true) {
                    if (force_cancel){
                        exit_exception = true;
                        throw new Exception();
                    }

                    int wlen = sock.write(wbuf, sendlen, (wbuf.length - sendlen));
                    if (wlen < 0) {
                        Util.sleep(1000);
                        continue;
                    }

                    sendlen += wlen;
                    if (sendlen >= wbuf.length) {
                        break;
                    }
                    Util.sleep(500);
                    
                    // Replies read between partial writes are discarded.
                    buffer = sock.read();
                    if(buffer == null){
                        Util.sleep(500);
                    }
                }

                boolean force_stopped = false;
                while(true){
                    if(force_cancel){
                        exit_exception = true;
                        throw new Exception();
                    }

                    buffer = sock.read();
                    if(buffer == null){
                        Mes.e("");
                        Util.sleep(500);
                        continue;
                    }

                    resstr = new String(buffer, 0, buffer.length, "UTF-8");
                    commonresponse = new CLSSResponseCommon(resstr);

                    if (commonresponse.operationID == 10) {
                        Mes.d("Get End Job Response");
                        try {
                            if ((Integer.parseInt(commonresponse.jobID) == jobid) 
                                    && (commonresponse.response == 1)) {

                                Mes.i("ok, EndJob : jobid = " + jobid);

                                // If an earlier status reply reported a forced stop, the end-job
                                // answer triggers stopPrint instead of returning. The next pass
                                // then sees force_cancel and leaves through the cancel path
                                // without a (7,6) report.
                                if (!force_stopped) {
                                    return;
                                }

                                stopPrint();

                            }

                        } catch (Exception ex) {
                        }

                    } else if (commonresponse.operationID == 14) {
                        Mes.d("");
                        if (UPDATE_FORCE_STOPED == update_status(jobid, commonresponse, resstr)) {
                            force_stopped = true;
                            Mes.d("GetStatus Response");
                        }
                    }

                    Util.sleep(500);
                }

            }else{
                exit_exception = true;
                throw new Exception();
            }

        } 
        catch (Exception ex) {
            // An exception from checkStatus, or a command that cannot be built, leaves
            // exit_exception false and is reported as (7,6).
            if (!exit_exception) {
                Mes.e("error sendEndJob()");
                setStatus(7, 6);
            }
        }

        // Reached on every path except the successful return, so a failed end job stops
        // PrintLooper at its next check.
        force_cancel = true;
    }

    /**
     * Reads for up to 2 s until one status reply (operation 14) arrives, and passes it to
     * update_status. Returns true when mStatusDetail is then anything but 1, and false on timeout
     * or detail 1. Throws on a cancel or a forced stop.
     */
    private boolean checkStatus(BjnpSocket sock, int jobid) throws Exception{

        boolean result = false;
        byte[] buffer;
        String resstr = null;
        CLSSResponseCommon commonres = null;
        Timeout to_read = new Timeout(READ_TIMEOUT4ERROR);

        while (true) {
            if (force_cancel){
                throw new Exception();
            }

            if(to_read.over()){
                break;
            }

            buffer = sock.read();
            if(buffer == null){
                Util.sleep();
                continue;
            }
            resstr = new String(buffer, 0, buffer.length, "UTF-8");
            commonres = new CLSSResponseCommon(resstr);

            if (commonres.operationID == 14) {
                if (UPDATE_FORCE_STOPED == update_status(jobid, commonres, resstr)) {
                    throw new Exception();
                }
                if(mStatusDetail != 1){
                    result = true;
                }
                break;
            }
        }

        return result;
    }

    /**
     * Sends one command for jobid and waits for its reply, retrying writes and reads every 500 ms
     * until a cancel. MODESHIFT accepts any operation-22 reply; ENDJOB needs operation 10,
     * response 1 and this id; SETTIME accepts any reply once fully written; SETCONFIG needs
     * operation 6, response 1 and this id; SETTIME_IVEC needs operation 24 and response 1. It then
     * reads one status reply and throws CLSS_Exception unless the reply was accepted.
     */
    private void sendCommand(BjnpSocket sock, CMD commandType, int jobid) throws CLSS_Exception {
        String command = null;
        byte[] wBuffer = null;
        boolean endflg = false;
        CLSSResponseCommon commonresponse = null;
        String status_str;
        byte[] buffer;

        if (commandType == CMD.MODESHIFT) {
            CLSSModeShiftParam shiftParam = new CLSSModeShiftParam();
            shiftParam.setServiceType(0);
            shiftParam.setIjMode("1");
            String clss_jobid = String.format(Locale.ENGLISH, "%1$08d", jobid);
            shiftParam.setJobID(clss_jobid);

            command = mCommandGenerator.getModeShift(shiftParam);
        } else if (commandType == CMD.ENDJOB) {
            CLSSEndJobParam endParam = new CLSSEndJobParam();
            String clss_jobid = String.format(Locale.ENGLISH, "%1$08d", jobid);
            endParam.setJobID(clss_jobid);
            endParam.setServiceType(0);

            command = mCommandGenerator.getEndJob(endParam);
        } else if (commandType == CMD.SETTIME) {
            Mes.d("SetTime");
            // SETTIME is the only type sent as raw BJL bytes rather than a CLSS command string.
            wBuffer = makeSetTime();
        } else if (commandType == CMD.SETCONFIG) {
            CLSSSetConfigurationParam config = new CLSSSetConfigurationParam();
            String clss_jobid = String.format(Locale.ENGLISH, "%1$08d", jobid);
            config.setJobID(clss_jobid);
            config.setPrintSettings(mJob.getClssPrintSettings());
            config.setServiceType(0);

            command = mCommandGenerator
                    .getSetConfiguration(config, 1, mJob.getPrintCapabilityXml());
        } else if (commandType == CMD.SETTIME_IVEC) {
            CLSSSetJobConfigurationParam config_ivec = new CLSSSetJobConfigurationParam();
            String clss_jobid = String.format(Locale.ENGLISH, "%1$08d", jobid);
            config_ivec.setjobID(clss_jobid);
            config_ivec.setDateTime(getTime());
            config_ivec.setDeviceSideGuide(0);
            config_ivec.setMediaDetec(0);
            command = mCommandGenerator.getSetJobConfiguration(config_ivec, mJob.getPrintCapabilityXml());
        }else {
            throw new CLSS_Exception();
        }

        if (command != null) {
            Mes.d(command);
            wBuffer = Util.getBytes(command);
        }
        if (wBuffer == null) {
            Mes.e("");
            throw new CLSS_Exception();
        }

        int nSendLen = 0;

        while (true) {
            if (force_cancel){
                throw new CLSS_Exception();
            }

            if (nSendLen < wBuffer.length) {
                int wLen = sock.write(wBuffer, nSendLen,
                        wBuffer.length - nSendLen);
                if (wLen < 0) {
                    Util.sleep(500);
                    continue;
                }

                nSendLen += wLen;
            }
            Util.sleep(500);

            buffer = sock.read();
            if(buffer == null){
                Util.sleep(500);
                continue;
            }

            try {
                // If decoding fails, a null string is passed to CLSSResponseCommon.
                status_str = new String(buffer, 0, buffer.length, CoreSpec.DEFAULT_CHARSET);
            } catch (Exception ex) {
                status_str = null;
            }

            commonresponse = new CLSSResponseCommon(status_str);

            if (commandType == CMD.MODESHIFT) {
                if (commonresponse.operationID != 22) {
                    continue;
                }
                endflg = true;

            } else if (commandType == CMD.ENDJOB) {
                // An operation-10 reply that is not a success for this job falls through with
                // endflg false, so the command fails after checkStatus.
                if (commonresponse.operationID != 10) {
                    continue;
                }

                if (commonresponse.response == 1) {
                    try {
                        if (Integer.parseInt(commonresponse.jobID) == jobid){
                            endflg = true;
                        }
                    } catch (Exception ex) {
                    }
                }

            }else if (commandType == CMD.SETTIME) {
                // A reply that arrives while part of the BJL block is still unsent is skipped; the
                // first reply after the last byte completes the command.
                endflg = (nSendLen >= wBuffer.length);
                if(!endflg){
                    continue;
                }

            }else if (commandType == CMD.SETCONFIG) {

                if(commonresponse.operationID != 6) {
                    continue;
                }

                // A rejected SETCONFIG fails the command. Response detail 2 is the only rejection
                // not logged, and it is examined again below.
                if (commonresponse.response == 1) {
                    try {
                        if (Integer.parseInt(commonresponse.jobID) == jobid){
                            endflg = true;
                        }
                    } catch (Exception ex) {
                    }

                } else {
                    if (commonresponse.responseDetail != 2) {
                        Mes.e("");
                    }
                }

            }else if (commandType == CMD.SETTIME_IVEC) {
                if(commonresponse.operationID != 24){
                    continue;
                }

                if (commonresponse.response == 1) {
                    endflg = true;

                } else {
                    continue;
                }

            }else {
                continue;
            }

            try {
                checkStatus(sock, jobid);
            } catch (Exception e) {
                throw new CLSS_Exception();
            }
            if (commandType == CMD.SETCONFIG) {

                // Response detail 2 on the SETCONFIG reply, together with a last status detail of
                // 1 or 7, is reported as (7,5) before the command fails.
                if ((commonresponse.responseDetail == 2)){

                    if ((mStatusDetail == 1)
                        || (mStatusDetail == 7)) {
                        setStatus(7, 5);
                        throw new CLSS_Exception();
                    }
                }
            }

            if (!endflg) {
                throw new CLSS_Exception();
            }

            break;
        }
    }

    /**
     * Builds the BJL SetTime block with the current local time. Returns null if the text cannot be
     * converted, which sendCommand treats as a failure.
     */
    private byte[] makeSetTime() {
        return makeBJLCommand("ControlMode=Common\n" + "SetTime="+ getTime() + "\n");
    }

    /**
     * Local time as 14 digits: four-digit year, then month, day, 24-hour hour, minute and second,
     * each two digits.
     */
    private String getTime(){
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        return simpleDateFormat.format(date);
    }

    /**
     * Wraps command between the fixed BJL start and end sequences, so the result is 16 + command
     * bytes + 7 long.
     */
    private byte[] makeBJLCommand(String command) {
        // ESC [ K header followed by "BJLSTART\n"
        byte[] bjlStart = { 27, 91, 75, 2, 0, 0, 31, 66, 74, 76, 83, 84, 65, 82, 84, 10 };

        // "BJLEND\n"
        byte[] bjlEnd = { 66, 74, 76, 69, 78, 68, 10 };

        byte[] data;
        try {
            data = Util.getBytes(command);
            if (data == null) {                
                throw new Exception();
            }
        } catch (Exception e) {
            return null;
        }
        byte[] ret = new byte[bjlStart.length + data.length + bjlEnd.length];
        System.arraycopy(bjlStart, 0, ret, 0, bjlStart.length);
        System.arraycopy(data, 0, ret, bjlStart.length, data.length);
        System.arraycopy(bjlEnd, 0, ret, bjlStart.length + data.length, bjlEnd.length);
        return ret;
    }

    /**
     * Records status and error in the base class and calls onStatusUpdate when either one changed.
     * Once stopPrint has set flg_canceling, every report is rewritten: statuses 1, 3, 5, 6 and 7
     * become 5, all others become 4, and the error becomes 0. Example: setStatus(7, 6) during a
     * cancel records (5, 0).
     */
    @Override
    protected synchronized void setStatus(int status, int error) {
        int currentStatus = getStatus();
        int currentError = getErrorCode();

        if (flg_canceling) {
            if (status != 1 && status != 3 && status != 5 && status != 6 && status != 7) {
                status = 4;
            } else {
                status = 5;
            }
            error = 0;
        }

        super.setStatus(status, error);

        // inform the callback of the state change
        if (null != mCallback
                && (status != currentStatus || error != currentError)) {
            mCallback.onStatusUpdate(status);
        }
    }

    /**
     * Returns -1 without starting when another worker holds sWorking or the status is not 1.
     * Otherwise it stores the callback, starts PrintingThread and returns 0. mPrintFiles is
     * assigned before the status check, so addPrintPage stops waiting even when the start is
     * refused.
     */
    @Override
    public int startPrint(PrintCallback callback) {

        if(!sWorking.compareAndSet(false, true)) {
            return -1;
        }

        mPrintFiles = mJob.getPrintFiles();

        // start the printing thread
        if (1 == getStatus()) {
            mCallback = callback;
            new PrintingThread().start();
            return 0;
        } else {
            sWorking.set(false);
            return -1;
        }
    }

    /**
     * Asks the print to stop and returns 0 without waiting. force_cancel makes each loop unwind at
     * its next check, flg_canceling makes later setStatus calls report cancel states, and the
     * socket's stop flag is raised when a socket exists. update_status also calls this for status
     * 6, and sendEndJobLoop calls it after a forced stop.
     */
    @Override
    public int stopPrint() {
        force_cancel = true;
        flg_canceling = true;
        if (null != m_socket){
            m_socket.setStopFlg(true);
        }
        return 0;
    }

    /**
     * Support code of the last parsed status reply, or null before any.
     */
    @Override
    public String getSupportCode(){
        return stat_current_support_code;
    }

    /**
     * Command kinds handled by sendCommand; each is built and acknowledged in its own way.
     */
    private enum CMD {
        MODESHIFT, ENDJOB, SETTIME, SETCONFIG, SETTIME_IVEC
    }

    /**
     * Runs the whole job off the caller's thread: background priority, power lock, socket open,
     * clock setting, PrintLooper, final status, socket reset and close, lock release, and clearing
     * of sWorking.
     */
    private class PrintingThread extends Thread{

        PrintingThread(){
        }

        @Override
        public void run() {

            BjnpSocket sock = null;

            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            Mes.i("PrintingThread() - Start");

            // Obtain the power lock
            PowerControllerSingleton
                    .getInstance(mContext.getApplicationContext())
                    .lock();

            try {
                // With false, open retries until it succeeds or a cancel arrives, so it fails only
                // through a cancel.
                sock = open(mJob.getIpAddress(), false);
                m_socket = sock;

                // Printers without SETTIME_IVEC get their clock set in a separate job first.
                if (!mJob.supportsSetTimeCommand()) {
                    boolean sendSetTime = SendSetTime(sock);

                    if (!sendSetTime) {
                        Mes.e("");
                        throw new Exception();
                    }
                }                
                if (force_cancel) {
                    throw new Exception();
                }

                // Status 2 is reported before the first page is sent.
                setStatus(2);

                PrintLooper(
                        sock,
                        mJob.getPrintSettings().getDuplex(),
                        mJob.getIsFastMode(),
                        mJob.getTotalPageNum()
                );

                // An error code of 6 left by a failure is kept. Otherwise status 3 ends a run that
                // saw no cancel, and status 5 ends a cancel by the caller. An internal abort
                // without flg_canceling keeps the status it already reported.
                if( getErrorCode() != 6){
                    if (!force_cancel && !flg_canceling){

                        setStatus(3);

                    } else {

                        if (flg_canceling) {

                            setStatus(5);
                        }
                    }
                }

            } catch (Exception ex) {
                // Exceptions caused by a cancel are only logged; any other is reported as (7,6).
                if (force_cancel) {
                    Mes.i("Force cancel");
                } else {
                    setStatus(7, 6);
                    Mes.w("PrintingThread - run() error");
                }

            } finally {

                if (sock != null) {
                    // After any stop the socket is reset before closing, with a 500 ms pause when
                    // the reset succeeds.
                    if (force_cancel) {
                        Mes.i("Reset!");
                        if (sock.reset()) {
                            Util.sleep(500);
                        }
                    }
                    Mes.i("Close!");
                    sock.close();
                }
            }

            // Release the lock as we're finished
            PowerControllerSingleton
                    .getInstance(mContext.getApplicationContext())
                    .unlock();

            Mes.i("PrintingThread() - End");
            // Set again after cleanup, so a cancel ends on status 5 whatever was reported while
            // unwinding.
            if (flg_canceling) {
                setStatus(5);
            }

            // Cleared last, so another startPrint in the process can begin only after this worker
            // has closed its socket and released the power lock.
            sWorking.set(false);
        }
    }
}
