package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps by list index; past its capacity the least recently used one goes.
 */
public class BitmapCache {

    private Map<Integer, Bitmap> mImages = new LinkedHashMap<>();

    /** Empties the cache and sets how many bitmaps it keeps. */
    public synchronized void init(final int capacity) {
        mImages = new LinkedHashMap<Integer, Bitmap>(capacity, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, Bitmap> eldest) {
                return size() > capacity;
            }
        };
    }

    /** Empties the cache. */
    public synchronized void free() {
        mImages.clear();
    }

    public synchronized void setImage(int index, Bitmap bitmap) {
        mImages.put(index, bitmap);
    }

    /** @return the bitmap of the index, or null if it isn't kept */
    public synchronized Bitmap getImage(int index) {
        return mImages.get(index);
    }
}
