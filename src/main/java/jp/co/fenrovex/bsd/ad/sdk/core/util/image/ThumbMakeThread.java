package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Stack;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.HandlingFile;
import jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap.BitmapCreator;
import jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap.ThumbnailType;

/**
 * The Class ThumbMakeThread.
 */
public class ThumbMakeThread extends AsyncTask<Void, Boolean, Void> {

    /** The Constant THUMB_VIEW_UNIT. */
    public static final int THUMB_VIEW_UNIT = 3;

    /** The list. */
    private ArrayList<ThumbTarget> mList = new ArrayList<ThumbTarget>();

    /** The task stop. */
    private boolean mIsTaskStop;

    /** The cr. */
    private ContentResolver mCr;

    /** The adapter. */
    private BaseAdapter mAdapter;

    /** The out of memory. */
    private boolean mIsOutOfMemory;

    /** The restart. */
    private boolean mIsReStart;

    /** The Execute. */
    private boolean mIsExecute;

    /** リスクエストリスト(基本はスタック). */
    private ArrayList<Integer> mRequestTmp = new ArrayList<Integer>();

    /** Request stack. */
    private Stack<Integer> mRequestStack = new Stack<Integer>();

    /** Bitmap Cash. */
    private BitmapCache mBtmCache = new BitmapCache();

    /** Cash Max number. */
    private int mCacheSize;

    /** View start position index. */
    private int mStart = 0;

    /** View end position index. */
    private int mEnd = 0;

    /** Runs in the UI thread before the background work starts. */
    @Override
    protected void onPreExecute() {

        super.onPreExecute();
        // The batching counter starts at 1, so the first refresh comes after THUMB_VIEW_UNIT
        // non-forced updates.
        mCount = 1;
        mIsTaskStop = false;

        synchronized (this) {
            mIsReStart = false;
        }

        mBtmCache.init(mCacheSize);
        mIsOutOfMemory = false;
    }

    /** Runs in a worker thread: serves view requests and builds thumbnails for the whole list. */
    @Override
    protected Void doInBackground(final Void... args) {

        // First pass walks the whole list and makes missing thumbnails without keeping them;
        // before each item, pending view requests are served so the visible range is not kept
        // waiting.
        for (int i = 0; i < mList.size(); i++) {
            if (mIsTaskStop) {
                return null;
            }

            // Request executed
            while (mRequestStack.size() != 0) {
                if (mIsTaskStop) {
                    return null;
                }
                try {
                    make_request();
                } catch (OutOfMemoryError e) {
                    Mes.e(e.toString());
                    // If the cache cannot shrink any further, free it, mark out of memory and end
                    // the task.
                    if (!gc_proc1()) {
                        gc_proc2();
                        return null;
                    }
                }
            }
            // View update
            publishProgress(true);

            // First search it
            if (mIsTaskStop) {
                return null;
            }
            try {
                getThumb(i, false);
            } catch (OutOfMemoryError e) {
                Mes.e(e.toString());
                System.gc();
            }
        }
        // After the first pass, the task only serves requests and then sleeps until request() or
        // my_cancel() wakes it.
        while (!mIsTaskStop) {

            // Request executed
            while (mRequestStack.size() != 0) {
                if (mIsTaskStop) {
                    return null;
                }
                try {
                    make_request();
                } catch (OutOfMemoryError e) {
                    Mes.e(e.toString());
                    if (!gc_proc1()) {
                        gc_proc2();
                        return null;
                    }
                }
            }
            // View update
            publishProgress(true);

            try {
                synchronized (this) {
                    // Loops on the flags rather than one wait() so a spurious wake-up does not run
                    // an empty pass.
                    while (!(mIsReStart || mIsTaskStop)) {
                        wait();
                    }
                    // Cleared under the lock so a request arriving after this point sets it again
                    // and is not lost.
                    mIsReStart = false;
                }
            } catch (InterruptedException e) {
                // Not process at all
            }
        }
        return null;
    }

    /** Runs in the UI thread after publishProgress; refreshes the adapter every THUMB_VIEW_UNIT updates or when forced. */
    @Override
    protected void onProgressUpdate(final Boolean... args) {

        if (mIsTaskStop) {
            return;
        }

        if (mAdapter != null) {
            // Refreshes on every THUMB_VIEW_UNIT-th non-forced update, or at once when args[0] is
            // true.
            if (mCount >= THUMB_VIEW_UNIT || args[0]) {
                mAdapter.notifyDataSetChanged();
                mCount = 1;
            } else {
                mCount++;
            }
        }
    }

    /** Runs in the UI thread after the background work has finished. */
    @Override
    protected void onPostExecute(final Void result) {
        super.onPostExecute(result);
        endproc();
    }

    /** Called when the task is canceled [Finished]. */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        endproc();
    }

    /** endproc. */
    private void endproc() {
        // Cleared before the cache is freed so getBitmap() and request() stop using the task.
        mIsExecute = false;
        clear();
    }

    /** The count. */
    private int mCount;

    /** Gc_proc2. */
    private void gc_proc2() {
        mBtmCache.free();

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        mIsOutOfMemory = true;
    }

    /** Number of thumbnails in the current view range. */
    private int mViewNumPic;

    /** Gc_proc1.
     * @return true, if successful */
    private boolean gc_proc1() {
        // Each out-of-memory retry halves the cache, e.g. 200 to 100 to 50; if the visible range
        // (say 60) no longer fits, give up so the caller frees everything and stops.
        mCacheSize = mCacheSize / 2; // memory allocation halved
        if (mCacheSize < mViewNumPic) { // View failure if not guaranteed
            Mes.e("");
            return false;
        }

        mBtmCache.free();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        try {
            mBtmCache.init(mCacheSize);
            mRequestStack.clear();
            // Pushing mRequestTmp in its original order rebuilds the stack so requests pop in the
            // same order as before, including ones already served, whose bitmaps were just freed.
            for (int i = 0; i < mRequestTmp.size(); i++) {
                mRequestStack.push(mRequestTmp.get(i));
            }
            return true;
        } catch (OutOfMemoryError e) {
            Mes.e(e.toString());
            return false;
        }

    }

    /** Make_request. It returns the stack in the. memory shortage occurs when false @return true, if successful */
    private boolean make_request() {
        if (!mIsExecute) {
            return false;
        }
        if (mRequestStack.size() == 0) {
            return true;
        }
        int index = request_pop();

        if (index < 0) {
            return true;
        }
        // 1. thumbnails, create if they lack.
        Bitmap btm = getThumb(index, true);

        if (btm == null) {
            return false;
        }
        mBtmCache.setImage(index, btm);
        // 2. view if it is the thumbnail to be displayed, to be displayed if the thumbnail where the change
        if ((mStart <= index) && (index < mEnd)) {
            publishProgress(false);
        } else if (index == mEnd) {
            publishProgress(true);
        }
        return true;
    }

    /** Thumb settle.
     * @param index
     * the index
     * @param savecash
     * whether a newly made thumbnail is returned
     * @return the thumb */
    private Bitmap getThumb(final int index, final boolean savecash) {
        if (index < 0) {
            return null;
        }
        if (index + 1 > mList.size()) {
            return null;
        }
        // First try from cash fetch
        Bitmap bitmap = getBitmap(index);
        if (bitmap != null) {
            return bitmap;
        }

        Uri thumburi = mList.get(index).mThumbUri;

        if (thumburi == null) {

            String file_name = HandlingFile.getFileName(mCr, mList.get(index).getUri());
            thumburi = HandlingFile.searchThumbFile(file_name, mList.get(index).getLastModify());

            if (thumburi == null) {
                // Making a thumbnail is slow, so the counter is set so that the next progress
                // update refreshes the adapter at once.
                mCount = THUMB_VIEW_UNIT;
                // With savecash false this returns null; the thumbnail is only written to storage
                // and kept as mThumbUri.
                return makeThumb(mList.get(index), savecash);
            } else {
                mList.get(index).mThumbUri = thumburi;
            }

        }

        try {
            bitmap = new BitmapCreator(mCr, thumburi).createThumbnailBitmap(0, 100, 100);
        } catch (Exception e) {
            Mes.e(e.toString());
        }
        return bitmap;
    }

    /** makeThumb.
     * @param source
     * the target
     * @param savecash
     * whether the made thumbnail is returned
     * @return the bitmap */
    private Bitmap makeThumb(final ThumbTarget source, final boolean savecash) {
        if (source == null) {
            return null;
        }
        if (source.getUri() == null) {
            return null;
        }
        // Save path to create
        Uri savePath = HandlingFile.makeThumbUri(HandlingFile.getFileName(mCr, source.getUri()),
                source.getLastModify());

        if (savePath == null) {
            Bitmap temp = null;
            try {
                BitmapCreator bm = new BitmapCreator(mCr, source.getUri());
                temp = bm.createThumbnailBitmap(ThumbnailType.getThumbnailScaleType(mCr, source.getUri()), 100, 100);
                if (source.getIs180Rotate()) {
                    return MakeImage.doneRotate180(temp, 180);
                } else {
                    return temp;
                }
            } catch (Exception e) {
                Mes.e(e.toString());
            } catch (OutOfMemoryError e) {
                Mes.e(e.toString());
                System.gc();
            }
            return null;
        }

        Bitmap temp = null;
        try {
            BitmapCreator bm = new BitmapCreator(mCr, source.getUri());
            temp = bm.createThumbnailBitmap(ThumbnailType.getThumbnailScaleType(mCr, source.getUri()), 100, 100);
        } catch (Exception e) {
            Mes.e(e.toString());
        }
        if (temp == null) {
            Mes.e("");
            return null;
        }
        try {
            if (source.getIs180Rotate()) {
                temp = MakeImage.doneRotate180(temp, 180);
            }

            source.mThumbUri = MakeImage.SaveImageData(mCr, savePath, temp, 90);
        } catch (Exception e) {

        } catch (OutOfMemoryError e) {
            Mes.e(e.toString());
            if (temp != null) {
                temp.recycle();
                temp = null;
            }
            System.gc();
        }

        if (!savecash) {
            return null;
        } else {
            return temp;
        }
    }

    /** Cancellation process. */
    public void my_cancel() {
        if (!mIsExecute) {
            return; // if not running does nothing
        }
        try {
            synchronized (this) {
                if (mIsTaskStop) {
                    return;
                }
                // The flag is set and waiters woken under the lock, so a worker blocked in wait()
                // sees the stop and leaves.
                mIsTaskStop = true;
                notifyAll();
            }
        } catch (Exception e) {
            Mes.e(e.toString());
        }

        // If the task has not started running, only the flag is set; doInBackground checks it
        // before any work.
        if (getStatus() == Status.RUNNING) {
            if (!isCancelled()) {
                cancel(true);
            }
        } else {
            // execute not yet during ...  just flag
        }

    }

    /** It will be of View position that has been changed.
     * @param start
     * the start */
    public void request(final int start) {

        synchronized (this) {

            if (!mIsExecute) {
                return;
            }
            if (start < 0) {
                return;
            }

            // In the stack, if it exists requests, not pushing
            if (request_exist(start)) {
                return;
            }

            // A single index is its own range, so finishing it forces an adapter refresh in
            // make_request.
            mStart = start;
            mEnd = mStart;

            request_push(start);

            try {
                synchronized (this) {
                    mIsReStart = true;
                    notifyAll();
                }
            } catch (Exception e) {
                Mes.e(e.toString());
            }
        }
    }

    /** Of View position that has been changed.
     * @param start
     * the start
     * @param end
     * the end */
    public void request(final int start, final int end) {
        synchronized (this) {
            if (!mIsExecute) {
                return;
            }
            if (start < 0) {
                return;
            }
            if (start > end) {
                return;
            }

            mStart = start;
            mEnd = end;
            mViewNumPic = end - start + 1;

            // A new range drops all earlier requests; only the current view and its neighbours are
            // served.
            request_clear();

            // Cash fetched from
            int margin = (mCacheSize - (end - start + 1)) / 2; // number of back if you fit in cash rear
            // Farthest neighbours go in first so they come out last from the stack.
            for (int i = margin; i >= 1; i--) {
                int before = start - i;
                int after = end + i;

                if (before >= 0) {
                    request_push(before);
                }

                if (after < this.mList.size()) {
                    request_push(after);
                }
            }

            // Pushed from end down to start so start is popped first and the visible range is
            // built top to bottom before any neighbour.
            for (int i = end; i >= start; i--) {
                request_push(i);
            }

            try {
                synchronized (this) {
                    mIsReStart = true;
                    notifyAll();
                }
            } catch (Exception e) {
                Mes.e(e.toString());
            }
        }
    }

    /** requestPush.
     * @param index
     * the index */
    private void request_push(int index) {
        mRequestStack.push(index);
        // mRequestTmp is never popped; it is the record used for duplicate checks and for
        // rebuilding the stack after the cache shrinks.
        mRequestTmp.add(index);
    }

    /** In requestExist, requestExist, the stack is present or absent.
     * @param index
     * the index
     * @return true, if successful */
    private boolean request_exist(int index) {
        return mRequestTmp.contains(index);
    }

    /** requestPop.
     * @return the int */
    private synchronized int request_pop() {
        if (mRequestStack.size() == 0) {
            return -1;
        }
        return mRequestStack.pop();
    }

    /** requestClear. */
    private synchronized void request_clear() {
        mRequestStack.clear();
        mRequestTmp.clear();
    }

    /** Clear. */
    private synchronized void clear() {
        mRequestStack.clear();
        mRequestTmp.clear();
        mBtmCache.free();
    }

    /** execute.
     * @param cr
     * the content resolver
     * @param adapter
     * the adapter
     * @param list
     * the listuri */
    public void execute(final ContentResolver cr, final BaseAdapter adapter,
            final ArrayList<ThumbTarget> list) {
        if (list == null || adapter == null || cr == null) {
            return;
        }

        // Null arguments and an empty list start nothing and leave mIsExecute unchanged.
        if (list.size() == 0) {
            return;
        }

        // The cache holds at most 200 bitmaps, or fewer for a short list.
        mCacheSize = Math.min(list.size(), 200);

        clear();

        // The entries are copied into mList, so later adds or removes on the caller's list do not
        // change what the task walks.
        mList.clear();
        for (int i = 0; i < list.size(); i++) {
            mList.add(list.get(i));
        }

        mAdapter = adapter;

        // Set before the task starts so request(), setAdapter() and getBitmap() accept calls from
        // now on.
        mIsExecute = true;

        mCr = cr;

        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    /** setAdapter.
     * @param adapter
     * the new adapter */
    public void setAdapter(final BaseAdapter adapter) {
        if (!mIsExecute) {
            return;
        }
        mAdapter = adapter;

    }

    /** To determine whether the out of memory status thread.
     * @return true, if successful */
    public boolean getOutOfMemory() {
        return mIsOutOfMemory;

    }

    /** Bitmap get from the cash. If there is any example of this class is not
     * @param index
     * the index
     * @return the bitmap */
    public Bitmap getBitmap(final int index) {
        if (!mIsExecute) {
            return null;
        }
        return mBtmCache.getImage(index);
    }

    /** getBitmapDirct.
     * @param index
     * the index
     * @return the bitmap dirct */
    public Bitmap getBitmapDirct(int index) {
        // Any index below 0 or past the end gives null; otherwise the thumbnail is read or made on
        // the calling thread.
        if (mList.size() < index + 1) {
            return null;
        }
        return getThumb(index, true);
    }
}
