package canon.sdk.rendering;

import android.app.Activity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Streams SVG-rendered bands into a JPEG file one full row at a time. initPostProcess must run
 * before any band is appended.
 */
public class LibJPEGSVGRendererDelegate implements SVGRendererDelegate {
    private static final String TAG = LibJPEGSVGRendererDelegate.class.getName();

    private WeakReference<Activity> mActivityRef;
    private ProgressiveImageEncoder mImageEncoder;
    /**
     * Encoder handle returned by initialize. It stays 0 until initPostProcess runs.
     */
    private long mJpegContext = 0;
    private String mId;
    private ArrayList<Rect> mRectsOfRow;
    private ArrayList<Long> mPtrsToPixlesOfRow;
    private Rect mOuterRect;

    public LibJPEGSVGRendererDelegate(Activity activity) {
        mActivityRef = new WeakReference<>(activity);
        mImageEncoder = new LibJPEGImageEncoder();
    }

    @Override
    public void initPostProcess(String id, Rect outerRect) throws CAPException {
        // Each call resets the row buffers, so a new render starts without leftover bands.
        mId = id;
        mRectsOfRow = new ArrayList<>();
        mPtrsToPixlesOfRow = new ArrayList<>();
        mOuterRect =outerRect;

        /* initialize jpeg */
        initializeResultImage();
    }

    @Override
    public void postProcessForBlock(int svgIndex, int bandIndex, Rect targetRect, long rgbaPtr) throws CAPException {
        // The laps bracket only the append, so encoder time can be read apart from rendering time.
        PerformanceLogger.getInstance().lap("imageEncoder appendBand start");
        appendBand(targetRect, rgbaPtr);
        PerformanceLogger.getInstance().lap("imageEncoder appendBand end");
    }

    @Override
    public String finishPostProcess(boolean needEndTrim) throws CAPException {
        Activity activity = mActivityRef.get();
        // The activity is held weakly and may have been collected. Without it the output directory
        // cannot be resolved; the encoder is still finalized so that it releases the file.
        if (activity == null) {
            finalizeResultImage();
            throw new CAPException(CAPException.CAPResultCode.FAILED.code, "activity is null");
        }
        // Uses the same directory and id as initializeResultImage, so the returned path names the
        // file the encoder opened.
        File file = new File(FileUtil.getRendererDir(activity), mId);

        /* finalize jpeg process */
        PerformanceLogger.getInstance().lap("imageEncoder finalize start");
        finalizeResultImage();
        PerformanceLogger.getInstance().lap("imageEncoder finalize end");

        return file.getAbsolutePath();
    }

    @Override
    public String[] preProcess(String path) throws CAPException {
        // do nothing now.
        return new String[] {path};
    }

    /* jpeg */

    private void initializeResultImage() throws CAPException {
        Activity activity = mActivityRef.get();
        if (activity == null) {
            throw new CAPException(CAPException.CAPResultCode.FAILED.code, "activity is null");
        }
        File file = new File(FileUtil.getRendererDir(activity), mId);
        SDKCustomLog.d(TAG, "jpeg path " + file.getAbsolutePath());
        mJpegContext = mImageEncoder.initialize(file.getAbsolutePath(), mOuterRect.actualWidth, mOuterRect.actualHeight, 1, 80);
    }

    private void finalizeResultImage() throws CAPException {
        Activity activity = mActivityRef.get();
        mImageEncoder.finalize(mJpegContext, activity);
    }

    private void appendBand(Rect rect, long ptrToPixels) throws CAPException {
        mRectsOfRow.add(rect);
        mPtrsToPixlesOfRow.add(ptrToPixels);
        // Bands are buffered until the sum of their actualWidth exactly equals the outer
        // actualWidth. For example, with an outer width of 640 and bands of 320 and 320, the
        // second call flushes the row. The buffers are then cleared for the next row.
        if (hasFullOfRow()) {
            // ptrs to pixels
            long[] ptrsToPixels = new long[mPtrsToPixlesOfRow.size()];
            for (int i = 0; i < mPtrsToPixlesOfRow.size(); i++) {
                ptrsToPixels[i] = mPtrsToPixlesOfRow.get(i);
            }
            // rect array
            Rect[] rectsOfRow = mRectsOfRow.toArray(new Rect[0]);
            // Band height is same in a row
            int height = mRectsOfRow.get(0).actualHeight;
            // width is the outer rects width
            int width = mOuterRect.width;

            mImageEncoder.appendBandsOfRow(mJpegContext, width, height, rectsOfRow, ptrsToPixels);

            mRectsOfRow.clear();
            mPtrsToPixlesOfRow.clear();
        }
    }

    /**
     * @return true if the row SVGs are full of filling region, return false if some of SVGs are missed.
     * @throws CAPException if the bands of a row are not the same height.
     */
    private boolean hasFullOfRow() throws CAPException {
        int width = 0;
        // Band height is same in a row
        int height = mRectsOfRow.get(0).actualHeight;
        for (Rect rect : mRectsOfRow) {
            width += rect.actualWidth;
            if (height != rect.actualHeight) {
                // On a mismatch the buffered bands stay in place.
                throw new CAPException(CAPException.CAPResultCode.FAILED.code, "Band SVG of row are not same height");
            }
        }

        return (width == mOuterRect.actualWidth);
    }
}
