/*
 * Stores byte arrays in files through BaseFileCache, using string keys and a fixed expiry. Stream
 * errors in write and read are logged when logging is enabled and are not passed on to the caller.
 */
package com.nornera.android.private_;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteArrayFileCache extends BaseFileCache<String, byte[]>
{
    public ByteArrayFileCache(File dir, String prefix, String suffix)
    {
        // Entries expire after three days
        super(dir, prefix, suffix, 259200000L);
    }

    @Override
    protected void write(String key, byte[] content, OutputStream stream)
    {
        try
        {
            // A failed write is only logged, so the caller cannot tell that the entry may be
            // partly written or missing.
            stream.write(content);
        }
        catch (IOException e)
        {
            if (LogConfig.isLoggingEnabled())
            {
                Log.w(logTag, "Writing the key '" + key + "' to the cache has failed", e);
            }
        }
    }

    @Override
    protected byte[] read(String key, InputStream stream)
    {
        byte[] buffer = null;
        try
        {
            buffer = StreamUtils.readFully(stream);
        }
        catch (IOException e)
        {
            if (LogConfig.isLoggingEnabled())
            {
                Log.w(logTag, "Reading the key '" + key + "' from the cache has failed", e);
            }
        }
        // Returns null when reading fails, which callers see the same way as a missing entry.
        return buffer;
    }
}
