/*
 * Process-wide disk cache in the app's cache directory, backed by one ByteArrayFileCache.
 * getInstance creates it once, using the cache directory of the first context passed in. When
 * disabled is true, put and remove do nothing, and get and contains report no entry. IOExceptions
 * from the file cache are logged, not thrown.
 */
package com.nornera.android.private_;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import com.nornera.android.log.LogTagUtils;

public final class DiskCache
{
    private static DiskCache instance;
    private final ByteArrayFileCache fileCache;

    static final String logTag = LogTagUtils.getTag(DiskCache.class);
    private boolean disabled;

    private DiskCache(File dir)
    {
        fileCache = new ByteArrayFileCache(dir, "<entry name=\"", "\"><\\entry>");
    }

    /**
     * The check is repeated inside the lock, so two threads that both saw null still create only
     * one instance. Later context arguments are ignored.
     */
    public static DiskCache getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (DiskCache.class)
            {
                if (instance == null)
                {
                    instance = new DiskCache(context.getCacheDir());
                }
            }
        }
        return instance;
    }

    /**
     * Changes the expiry for every user of the shared instance.
     */
    public void setExpiration(long expiration)
    {
        fileCache.setExpiration(expiration);
    }

    public void put(String key, byte[] data)
    {
        if (disabled)
        {
            return;
        }
        try
        {
            fileCache.put(key, data);
        }
        catch (IOException e)
        {
            if (LogConfig.isLoggingEnabled())
            {
                Log.w(logTag, "Writing the key '" + key + "' from the cache has failed", e);
            }
        }
    }

    public boolean contains(String key)
    {
        // Reads the whole entry through get only to test it for null, so a read failure counts as
        // absent.
        return !disabled && get(key) != null;
    }

    public @Nullable byte[] get(String key)
    {
        if (disabled)
        {
            return null;
        }
        byte[] result = null;
        try
        {
            result = fileCache.get(key);
        }
        catch (IOException e)
        {
            if (LogConfig.isLoggingEnabled())
            {
                Log.w(logTag, "Reading the key '" + key + "' from the cache has failed", e);
            }
        }
        return result;
    }

    public void remove(String key)
    {
        if (disabled)
        {
            return;
        }
        fileCache.remove(key);
    }

}
