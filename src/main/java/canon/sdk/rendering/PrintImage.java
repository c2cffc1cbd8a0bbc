/*
 * Turns a source image file into sized outputs for a rendering step: a raw or BMP dump, a PNG copy
 * with a params.xml entry, and base64 data-URI thumbnails. The constructor classifies the file
 * with ImageType.fromFile and derives an identifier and a file URL in the app image directory, and
 * later output paths are that URL's path plus a suffix. The JPEG branches of shrinkAndSaveAsRaw,
 * saveAsBitmap and thumbnailDataURI work straight from the file through Bmp's libjpeg routines,
 * while other types are decoded into mBitmap, which later thumbnail, save and clean calls reuse.
 * The sizing helpers cap output either by pixel count or by short side, and mSize records the last
 * chosen size for saveParams. The decode-and-shrink work in shrinkAndSaveAsRaw and
 * createImageToPNG runs under the static semaphoe.
 */
package canon.sdk.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Base64;
import android.util.Pair;

import canon.sdk.imageprocessing.IBWrapper;
import canon.sdk.rendering.resize.ResizeMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class PrintImage {
    /**
     * Random UUID string for file-based instances, with an "asis_" prefix for PNG; for the String
     * constructor it is the caller's value. It names every derived file.
     */
    public final String identifier;
    public final ImageType imageType;

    /**
     * Source file given to the File constructor; the String constructor leaves it unset.
     */
    private File mOriginalFile;
    /**
     * PNG copy written by createImageToPNG; only the PNG branch of the File constructor assigns
     * it.
     */
    private File mImageFile;
    private File mThumbnailFile;
    /**
     * file: URL of identifier inside the image directory; shrinkAndSaveAsRaw and saveAsBitmap
     * append "_orig.tmp" or "_orig.bmp" to its path.
     */
    private URL mURL;
    /**
     * Width and height chosen by the last load, shrink or PNG step; it stays 0x0 until one runs,
     * and saveParams writes whatever it holds.
     */
    Pair<Integer, Integer> mSize = new Pair<Integer, Integer>(0, 0);

    public String thumbnailBase64Data;
    /**
     * Decoded pixels shared by the load, shrink and thumbnail methods; null until one of them sets
     * it, and null again after clean.
     */
    private Bitmap mBitmap;

    private static final String TAG = PrintImage.class.getName();

    /**
     * JPEG compression quality passed to Bitmap.compress for data-URI thumbnails.
     */
    private static final int QUALITY = 100;
    /**
     * Smallest maxSize value that getSmallImageSize(Bitmap, String) uses as a size; anything lower
     * falls back to the pixel cap.
     */
    private static final int MINIMUM_PIXELS = 32;
    /**
     * Pixel-count cap of 8,000,000 pixels, used when no usable size is given.
     */
    private static final int DEFAULT_IMAGE_MAX_SIZE = 8 * 1000 * 1000;

    /**
     * One permit shared by every instance, so only one full-size decode and shrink runs at a time
     * across all images. Once it is acquired, the finally blocks release it on every exit,
     * including a CAPException.
     */
    static final java.util.concurrent.Semaphore semaphoe = new Semaphore(1);

    // JPEG image files's extentions. Only ".jpeg" and ".jpg" images are allowed.
    private static final String[] jpegExtensions = {"jpeg", "jpg"};

    /**
     * Float dimensions returned by createThumbnailSize, so fractional sizes are kept.
     */
    static class Size {
        public float width;
        public float height;
        public Size(final float width, final float height) {
            this.width = width;
            this.height = height;
        }
    }

    public enum ImageType {
        JPEG, PNG, System, Decoded;

        /**
         * Example: "photo.JPG" in sRGB gives JPEG, a non-sRGB .jpg gives System, and "a.PNG" gives
         * PNG without the colour check. Decoded is never returned here.
         */
        static ImageType fromFile(final File file) {
            ImageType ret;
            // Lowercased so extension matching ignores case.
            final String fileExt = FileUtil.getExtension(file).toLowerCase();
            if (fileExt.equals("png")) {
                ret = PNG;
            } else {
                boolean sRGB = true;
                // If the file cannot be opened, sRGB stays true and the result depends on the
                // extension alone.
                try {
                    sRGB = FileUtil.isSRGB(file);
                } catch (FileNotFoundException e) {
                    SDKCustomLog.printStackTrace(e);
                }

                // Only sRGB files with a jpeg or jpg extension take the JPEG path; every other
                // case becomes System.
                if (sRGB) {
                    boolean isJpegExtension = false;
                    for (String allowed : jpegExtensions) {
                        if (allowed.equals(fileExt)) {
                            isJpegExtension = true;
                            break;
                        }
                    }

                    if (isJpegExtension) {
                        ret = JPEG;
                    } else {
                        ret = System;
                    }
                } else {
                    ret = System;
                }
            }
            return ret;
        }
    }

    /**
     * The thumbnail name ends in .png for PNG and .jpg otherwise; mImageFile stays null for
     * non-PNG types, so createImageToPNG needs a PNG instance.
     */
    public PrintImage(File imageFile, Context context) throws IOException, CAPException, OutOfMemoryError {
        mOriginalFile = imageFile;
        imageType = ImageType.fromFile(imageFile);
        if (imageType == ImageType.PNG) {
            identifier = "asis_" + UUID.randomUUID().toString();
            mImageFile = new File(FileUtil.getImageFilesDir(context), identifier + "_orig.png");
            mThumbnailFile = new File(FileUtil.getImageFilesDir(context), identifier + "_thubmnail.png");
        } else {
            identifier = UUID.randomUUID().toString();
            mThumbnailFile = new File(FileUtil.getImageFilesDir(context), identifier + "_thubmnail.jpg");
        }
        mURL = calculateImageURLWithIdentifier(identifier, context);
    }

    /**
     * Reattaches to files already saved under identifier; the type is Decoded, and mOriginalFile
     * and mImageFile stay null.
     */
    public PrintImage(String identifier, Context context) throws IOException {
        this.identifier = identifier;
        mURL = calculateImageURLWithIdentifier(identifier, context);
        imageType = ImageType.Decoded;
        mThumbnailFile = new File(FileUtil.getImageFilesDir(context), identifier + "_thubmnail.jpg");
    }

    /**
     * JPEG thumbnails are decoded and scaled straight from the original file; other types encode
     * mBitmap, so a method that sets it must have run first.
     */
    public String thumbnailDataURI(float requestedHeight) throws FileNotFoundException {
        switch (imageType) {
            case JPEG: {
                // requestedHeight is truncated to int here, so 120.7 becomes 120.
                Bitmap scaledBitmap = FileUtil.getScaledBitmap(mOriginalFile, (int) requestedHeight);
                SDKCustomLog.d(TAG, "thumbnail size: " + scaledBitmap.getWidth() + "x" + scaledBitmap.getHeight());
                return createThumbnailBase64Data(scaledBitmap);
            }
            case PNG:
            case System:
            case Decoded:
            default:
                return createThumbnailBase64Data(mBitmap, requestedHeight);
        }
    }

    public Bitmap getBitmap(){ return mBitmap; }

    /**
     * Ignores imageType and hasHeight and always encodes mBitmap, with width as the short-side
     * target.
     */
    public String thumbnailDataURI(float width, boolean hasHeight) {
        return createThumbnailBase64Data(mBitmap, width);
    }

    /**
     * JPEG is converted file to file by libjpeg; every other type writes mBitmap, which must
     * already be loaded.
     */
    public void saveAsBitmap() throws CAPException {
        final String bmpFile = mURL.getPath() + "_orig.bmp";
        switch (imageType) {
        case JPEG:
            Bmp.saveBitmapWithLibJpeg(mOriginalFile.getPath(), bmpFile);
            break;

        case PNG:
        case System:
        case Decoded:
        default:
            Bmp.saveBitmap(mBitmap, bmpFile);
            break;
        }
    }


    /**
     * Decodes bounds only, so no pixel memory is allocated; when BitmapFactory cannot decode the
     * file it reports -1 for the width.
     */
    public Pair<Integer, Integer> getWidthHeightFromFile(String file){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        return new Pair<Integer, Integer>(options.outWidth, options.outHeight);
    }

    /**
     * selection picks the pixel cap as in getSmallImageSize(int, int, int). The scaled image goes
     * to mURL's path plus "_orig.tmp", and mSize changes only after the write returns.
     */
    public void shrinkAndSaveAsRaw(final int selection) throws CAPException, FileNotFoundException, InterruptedException {
        final String rawFile   = mURL.getPath() + "_orig.tmp";
        IBWrapper wrapper = new IBWrapper(null);
        // Records whether this call holds the permit, so the finally block never releases one it
        // did not take, for example when acquire is interrupted.
        boolean acquired = false;
        try {
        switch (imageType) {
        case JPEG:
                semaphoe.acquire();
                acquired = true;
                // Reads the dimensions from the JPEG without decoding into mBitmap; this branch
                // leaves mBitmap as it was.
                Pair<Integer, Integer> fullSize = Bmp.getWidthHeightFromJpeg(mOriginalFile.getPath());
                Pair<Integer, Integer> smallSize = getSmallImageSize(fullSize.first, fullSize.second, selection);
                // Bounds are checked before any shrinking, so a size outside the wrapper's limits
                // fails early with FAILED.
                if(smallSize.first<wrapper.getCIBImageSizeMIN()||smallSize.second<wrapper.getCIBImageSizeMIN()){
                    throw new CAPException(CAPException.CAPResultCode.FAILED.code, "shrinkAndSaveAsRaw : out of range(CIB::IMAGESIZE_MIN) error");
                }
                if(smallSize.first>wrapper.getJpegDimensionMAX() || smallSize.second>wrapper.getJpegDimensionMAX()){
                    throw new CAPException(CAPException.CAPResultCode.FAILED.code, "shrinkAndSaveAsRaw : out of range(JPEG_MAX_DIMENSION) error");
                }
                PerformanceLogger.getInstance().lap("shrinkAndSaveToRawWithLibJpeg " + fullSize.first+" x "+fullSize.second + " (" + fullSize.first*fullSize.second + "pixel) -> "+smallSize.first+" x " + smallSize.second + " (" + smallSize.first*smallSize.second + "pixel) start");
                Bmp.shrinkAndSaveToRawWithLibJpeg(mOriginalFile.getPath(), rawFile, smallSize.first, smallSize.second);
                PerformanceLogger.getInstance().lap("shrinkAndSaveToRawWithLibJpeg end");
                mSize = smallSize;
            break;
        case PNG:
        case System:
        case Decoded:
        default:
                semaphoe.acquire();
                acquired = true;
                // Unlike the JPEG branch, this decodes the full image into mBitmap, which stays
                // set after the method returns.
                mBitmap = FileUtil.getBitmap(mOriginalFile);
                // Dimensions come from a bounds-only decode of the file rather than from mBitmap.
                Pair<Integer, Integer> pair = getWidthHeightFromFile(mOriginalFile.getPath());
                int imageSize[] = {pair.first, pair.second};
                Pair<Integer, Integer> smallImageSize = getSmallImageSize(imageSize[0], imageSize[1], selection);
                if(smallImageSize.first<wrapper.getCIBImageSizeMIN()||smallImageSize.second<wrapper.getCIBImageSizeMIN()){
                    throw new CAPException(CAPException.CAPResultCode.FAILED.code, "shrinkAndSaveAsRaw : out of range(CIB::IMAGESIZE_MIN) error");
                }
                if(smallImageSize.first >wrapper.getJpegDimensionMAX() || smallImageSize.second>wrapper.getJpegDimensionMAX()){
                    throw new CAPException(CAPException.CAPResultCode.FAILED.code, "shrinkAndSaveAsRaw : out of range(JPEG_MAX_DIMENSION) error");
                }
                PerformanceLogger.getInstance().lap("shrinkAndSaveRaw " + imageSize[0]+" x "+imageSize[1] + " (" + imageSize[0]*imageSize[1] + "pixel) -> "+smallImageSize.first+" x " + smallImageSize.second + " (" + smallImageSize.first*smallImageSize.second + "pixel) start");
                Bmp.shrinkAndSaveRaw(mBitmap, rawFile, imageSize[0], imageSize[1], smallImageSize.first, smallImageSize.second);
                PerformanceLogger.getInstance().lap("shrinkAndSaveRaw end");
                mSize = smallImageSize;
            break;
        }
        } catch (InterruptedException e) {
            SDKCustomLog.d(TAG, "shrinkAndSaveAsRaw InterruptedException");
            throw e;
        } catch (CAPException e) {
            SDKCustomLog.d(TAG, "shrinkAndSaveAsRaw CAPException");
            throw e;
        } finally {
            if (acquired) {
                semaphoe.release();
            }
        }
    }

    /**
     * Writes the resized PNG and its thumbnail, records mSize in params.xml, and returns the
     * thumbnail as a PNG data URI. maxSize only bounds the thumbnail, through
     * FileUtil.getScaledBitmap.
     */
    public String createImageToPNG(int selection, int maxSize, Context context) throws CAPException, FileNotFoundException, InterruptedException, IOException {
        IBWrapper wrapper = new IBWrapper(null);
        boolean acquired = false;
        try {
            semaphoe.acquire();
            acquired = true;
            mBitmap = FileUtil.getBitmap(mOriginalFile);
            Pair<Integer, Integer> pair = getWidthHeightFromFile(mOriginalFile.getPath());
            int imageSize[] = {pair.first, pair.second};
            Pair<Integer, Integer> smallImageSize = getSmallImageSize(imageSize[0], imageSize[1], selection);
            if(smallImageSize.first<wrapper.getCIBImageSizeMIN()||smallImageSize.second<wrapper.getCIBImageSizeMIN()){
                throw new CAPException(CAPException.CAPResultCode.FAILED.code, "createImageToPNG : out of range(CIB::IMAGESIZE_MIN) error");
            }
            if(smallImageSize.first>wrapper.getJpegDimensionMAX() || smallImageSize.second>wrapper.getJpegDimensionMAX()){
                throw new CAPException(CAPException.CAPResultCode.FAILED.code, "createImageToPNG : out of range(JPEG_MAX_DIMENSION) error");
            }
            // mSize is set before any file is written, so params.xml gets the checked size.
            mSize = smallImageSize;

            PerformanceLogger.getInstance().lap("createImageToPNG " + smallImageSize.first + " x "+smallImageSize.second + " (" + smallImageSize.first*smallImageSize.second + "pixel) start");
            // mBitmap is replaced by the scaled result, so later thumbnail or save calls see the
            // reduced size.
            mBitmap = Bitmap.createScaledBitmap(mBitmap, smallImageSize.first, smallImageSize.second, true);
            FileUtil.saveBitmapToPNG(mBitmap, mImageFile, context);
            // The thumbnail is made from the PNG just written, not from the in-memory bitmap.
            Bitmap thumbBitmap = FileUtil.getScaledBitmap(mImageFile, maxSize);
            FileUtil.saveBitmapToPNG(thumbBitmap, mThumbnailFile, context);
            final String thumbnailPath = mThumbnailFile.getPath();
            // Read back from the saved thumbnail file, so the data URI matches what is on disk.
            String thumbnail = "data:image/png;base64," + Base64.encodeToString(CgapUtil.convImageToByte(thumbnailPath), Base64.DEFAULT);
            // Save params.xml
            final String param = "params.xml";
            SVG.saveImageParams(FileUtil.getImageFilesDir(context).getAbsolutePath(), identifier, param, mSize.first, mSize.second);
            PerformanceLogger.getInstance().lap("createImagePNG end");
            return thumbnail;
        } catch (IOException e) {
            SDKCustomLog.d(TAG, "createImagePNG IOException");
            throw e;
        } catch (InterruptedException e) {
            SDKCustomLog.d(TAG, "createImagePNG InterruptedException");
            throw e;
        } catch (CAPException e) {
            SDKCustomLog.d(TAG, "createImagePNG CAPException");
            throw e;
        } finally {
            if (acquired) {
                semaphoe.release();
            }
        }
    }

    /**
     * Leaves scaling and encoding to Bmp.createThumbJpeg, then reads the output file back as a
     * JPEG data URI; the output file stays on disk.
     */
    public String createThumbnailJpeg(final String jpegPath, final String thumbnailJpeg, int widthThumb, int heightThumb, final int quality) throws
            CAPException, IOException {
        Bmp.createThumbJpeg(jpegPath, thumbnailJpeg, widthThumb, heightThumb, quality, 1, 100);

        return "data:image/jpeg;base64," + Base64.encodeToString(
                CgapUtil.convImageToByte(thumbnailJpeg), Base64.DEFAULT);
    }

    /**
     * Loads the original image into mBitmap and shrinks it to the requested maximum size.
     */
    public void loadBitmap(final String maxSize, final String method) throws CAPException, FileNotFoundException, IllegalArgumentException {
        // JPEG is decoded by libjpeg into a bitmap allocated at the file's size, and a false
        // return raises CAPException FAILED; other types use FileUtil.getBitmap.
        switch (imageType) {
        case JPEG:
            mSize = FileUtil.getBitmapSize(mOriginalFile);
            mBitmap = Bitmap.createBitmap(mSize.first, mSize.second,
                    Bitmap.Config.ARGB_8888);
            boolean decode = Bmp.decodeJpegWithLibJpeg(mBitmap, mOriginalFile.getPath());
            if(decode){
                System.out.println("decode success");
            }else{
                System.out.println("decode failed");
                throw new CAPException(CAPException.CAPResultCode.FAILED.code, "loadBitmap : decode failed");
            }
            break;
        case PNG:
        case System:
        case Decoded:
        default:
            mBitmap = FileUtil.getBitmap(mOriginalFile);
            mSize = new Pair<Integer, Integer>(mBitmap.getWidth(), mBitmap.getHeight());
            break;
        }

        // maxSize becomes the short side, so 4000x3000 with "1000" gives 1333x1000.
        Pair<Integer, Integer> smallImageSize = getSmallImageSize(mBitmap, maxSize);
        // Only a width above the target triggers a resize, so the image is never enlarged and
        // mSize keeps the decoded size.
        if (mBitmap.getWidth() > smallImageSize.first) {
            ResizeMethod resizeMethod = new ResizeMethod();
            // method names the resize algorithm handed to ResizeMethod.
            resizeMethod.setMethod(method);
            mBitmap = resizeMethod.resize(mBitmap, smallImageSize);

            mSize = new Pair<Integer, Integer>(smallImageSize.first, smallImageSize.second);
        }
    }

    /**
     * Same decode as loadBitmap(String, String) with no resize; mSize is the full decoded size.
     */
    public void loadBitmap() throws CAPException, FileNotFoundException, IllegalArgumentException {
        switch (imageType) {
        case JPEG:
            mSize = FileUtil.getBitmapSize(mOriginalFile);
            mBitmap = Bitmap.createBitmap(mSize.first, mSize.second,
                    Bitmap.Config.ARGB_8888);
            boolean decode = Bmp.decodeJpegWithLibJpeg(mBitmap, mOriginalFile.getPath());
            if(decode){
                System.out.println("decode success");
            }else{
                System.out.println("decode failed");
                throw new CAPException(CAPException.CAPResultCode.FAILED.code, "loadBitmap : decode failed");
            }
            break;
        case PNG:
        case System:
        case Decoded:
        default:
            mBitmap = FileUtil.getBitmap(mOriginalFile);
            mSize = new Pair<Integer, Integer>(mBitmap.getWidth(), mBitmap.getHeight());
            break;
        }
    }

    /** Just save parames.xml */
    public void saveParams(Context context) throws IOException, CAPException {
        // Writes mSize, so it holds 0x0 unless a load, shrink or PNG step ran first.
        final String dir = FileUtil.getImageFilesDir(context).getAbsolutePath();
        final String param = "params.xml";
        SVG.saveImageParams(dir, identifier, param, mSize.first, mSize.second);
    }

    /**
     * maxSize becomes the short side and the aspect ratio is kept. Values under MINIMUM_PIXELS,
     * non-numbers, "0" and "null" fall back to the pixel cap: images under 8,000,000 pixels keep
     * their size, and larger ones are scaled to about that area.
     */
    private Pair<Integer, Integer> getSmallImageSize(final Bitmap bitmap, final String maxSize){
        boolean changeMaxPixel = false;
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        double aspectWH = (double) imageWidth / imageHeight;
        int maxSizeNumber = 0;
        try {
            maxSizeNumber = Integer.parseInt(maxSize);
            if (maxSizeNumber < MINIMUM_PIXELS) {
                changeMaxPixel = true;
            }
        } catch (NumberFormatException e) {
            changeMaxPixel = true;
        }
        double dstWidth = 0;
        double dstHeight = 0;
        // maxSize must not be null: parseInt's exception is caught above, but equals here is
        // called on it.
        if (!maxSize.equals("0") && !maxSize.equals("null") ) {
            if(maxSize.equals("1") && !changeMaxPixel){
                dstWidth  = imageWidth ;
                dstHeight = imageHeight;
            }else{
                // Portrait images fix the width, and landscape or square ones fix the height;
                // either way maxSizeNumber is the shorter side.
                if (imageWidth < imageHeight) {
                    dstWidth = maxSizeNumber;
                    dstHeight = dstWidth / aspectWH;
                } else {
                    dstHeight = maxSizeNumber;
                    dstWidth = dstHeight * aspectWH;
                }
            }
        } else {
            changeMaxPixel = true;
        }

        if (changeMaxPixel) {
            // Example: 4000x3000 is 12,000,000 pixels, over the cap, so with aspect 1.333 the
            // height is sqrt(6,000,000) ≈ 2449 and the width ≈ 3265 after truncation.
            if (imageWidth * imageHeight < DEFAULT_IMAGE_MAX_SIZE) {
                dstWidth  = imageWidth;
                dstHeight = imageHeight;
            } else {
                dstHeight = Math.sqrt(DEFAULT_IMAGE_MAX_SIZE / aspectWH);
                dstWidth  = dstHeight * aspectWH;
            }
        }

        System.out.println("dstImage.width : " + dstWidth + " dstImage.height : " + dstHeight);
        // The int casts truncate, so the resulting area can fall just under the cap.
        return new Pair<Integer, Integer>((int) dstWidth, (int) dstHeight);
    }

    /**
     * cropSelection 0 caps at DEFAULT_IMAGE_MAX_SIZE, 1 keeps the original pixel count, and any
     * other value is itself the pixel cap. Images within the cap keep their size; larger ones are
     * scaled to about that area with the aspect ratio kept.
     */
    private Pair<Integer, Integer> getSmallImageSize(final int imageWidth, final int imageHeight, int cropSelection) throws CAPException{
        double dstWidth = 0;
        double dstHeight = 0;
        double aspectWH = (double) imageWidth / imageHeight;
        int planePixels = 0;
        long maxRAM = 1610612736; // 1.5GByte
        // On devices reporting RAM at or below maxRAM, inputs over 30,000,000 pixels are refused
        // with MEMORY_ERROR before any sizing.
        if (maxRAM >= CgapUtil.getRAMSize() && imageWidth * imageHeight > 30 * 1000 * 1000) {
            SDKCustomLog.d(TAG, "shrinkAndSaveAsRaw Input imageSize is too large");
            throw new CAPException(CAPException.CAPResultCode.MEMORY_ERROR.code, "Input imageSize is too large");
        } else {
            if (cropSelection == 0) {
                planePixels = DEFAULT_IMAGE_MAX_SIZE;
            } else if (cropSelection == 1) {
                planePixels = imageWidth * imageHeight;
            } else {
                planePixels = cropSelection;
            }
            if (imageWidth * imageHeight > planePixels) {
                // Example: 6000x4000 with selection 0 has aspect 1.5, so the height is
                // sqrt(8,000,000 / 1.5) ≈ 2309 and the width ≈ 3464.
                dstHeight = Math.sqrt(planePixels / aspectWH);
                dstWidth = dstHeight * aspectWH;
            } else {
                dstWidth  = imageWidth;
                dstHeight = imageHeight;
            }
        }
        System.out.println("dstImage.width : " + dstWidth + " dstImage.height : " + dstHeight);
        return new Pair<Integer, Integer>((int) dstWidth, (int) dstHeight);
    }

    /**
     * Frees mBitmap's pixels; afterwards, thumbnail and save calls that read mBitmap need a load
     * or shrink to run again.
     */
    public void clean() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mBitmap = null;
    }

    public Pair<Integer, Integer> getSize() {
        return mSize;
    }

    public static URL calculateImageURLWithIdentifier(final String identifier, Context context) throws IOException {
        File originalFileName = new File(FileUtil.getImageFilesDir(context), identifier);
        return new URL("file://" + originalFileName.getAbsolutePath());
    }

    /**
     * maxSide is the short side: 400x200 with 100 gives 200x100, and 200x400 gives 100x200; 0
     * returns the bitmap's own size.
     */
    public static Size createThumbnailSize(Bitmap bitmap, float maxSide) {
        if (maxSide == 0.0) {
            return new Size(bitmap.getWidth(), bitmap.getHeight());
        }
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        float r = w / h;
        if (w > h) {
            return new Size (maxSide * r, maxSide);
        } else {
            return new Size (maxSide, maxSide / r);
        }
    }

    /**
     * Uses the same short-side rule as createThumbnailSize, truncated to int for the scaled
     * bitmap; 0 encodes the bitmap unscaled.
     */
    public String createThumbnailBase64Data(Bitmap bitmap, float maxSide) {
        if (maxSide == 0.0) {
            return createThumbnailBase64Data(bitmap);
        } else {
            float w = bitmap.getWidth(), h = bitmap.getHeight();
            float r = w / h;
            if (w > h) {
                h = maxSide;
                w = r * h;
            } else {
                w = maxSide;
                h = w / r;
            }
            Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, (int)w, (int)h, true);
            String ret = createThumbnailBase64Data(thumbBitmap);
            thumbBitmap.recycle();
            System.out.println("Bitmap : " + bitmap.getWidth() + "x" + bitmap.getHeight());
            System.out.println("Succeeded in create thumbnail for " + w + "x" + h);
            return ret;
        }
    }

    /**
     * Compresses to JPEG at QUALITY into memory and returns the bytes as a base64 data URI.
     */
    public String createThumbnailBase64Data(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, byteArrayOutputStream);
        return "data:image/jpeg;base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Builds a new ExifInterface from the original file on each call, so it needs mOriginalFile,
     * which the String constructor does not set.
     */
    public ExifInterface getExifData() throws IOException {
        return new ExifInterface(mOriginalFile.getAbsolutePath());
    }
}
