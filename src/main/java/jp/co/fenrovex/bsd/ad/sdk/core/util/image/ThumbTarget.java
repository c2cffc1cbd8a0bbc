package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.net.Uri;

/**
 * One image of a thumbnail list.
 */
public class ThumbTarget {

    private final Uri mUri;
    private final long mLastModify;
    private final boolean mIs180Rotate;

    /** The thumbnail on storage, once found or made. */
    Uri mThumbUri;

    /**
     * @param uri        the image
     * @param lastModify its modification time, which names its thumbnail
     * @param is180Rotate true to show it upside down
     */
    public ThumbTarget(Uri uri, long lastModify, boolean is180Rotate) {
        mUri = uri;
        mLastModify = lastModify;
        mIs180Rotate = is180Rotate;
    }

    public Uri getUri() {
        return mUri;
    }

    public long getLastModify() {
        return mLastModify;
    }

    public boolean getIs180Rotate() {
        return mIs180Rotate;
    }
}
