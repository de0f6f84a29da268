package com.nornera.android.private_;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * The loaded ad images, in memory, up to an eighth of the heap.
 */
public final class BitmapCache extends LruCache<String, Bitmap>
{
    /**
     * Capacity and sizeOf are both in bytes. E.g. a 256 MB heap limit gives a 32 MB cache.
     */
    private static final BitmapCache instance = new BitmapCache((int) (Runtime.getRuntime().maxMemory() / 8));

    private BitmapCache(int maxBytes)
    {
        super(maxBytes);
    }

    public static BitmapCache getInstance()
    {
        return instance;
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap)
    {
        // Must be in bytes to match the capacity.
        return bitmap.getByteCount();
    }
}
