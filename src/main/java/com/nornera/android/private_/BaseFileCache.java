/*
 * Maps each key to a file in one directory through getFile, and subclasses supply how a value is
 * written to and read from that file's stream. put, get and remove are synchronized on the cache,
 * so only one of them touches the files at a time. Expiry is judged from the file's last-modified
 * time, which put refreshes by rewriting the file.
 */
package com.nornera.android.private_;

import android.util.Log;

import com.nornera.android.log.LogTagUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

/**
 * Keeps one file per entry in a directory, named by the prefix, the URL-encoded key and the
 * suffix. An entry older than the expiration is deleted when it is read.
 */
public abstract class BaseFileCache<K, V>
{
    protected static final String logTag = LogTagUtils.getTag(BaseFileCache.class);

    private final File dir;
    private final String prefix;
    private final String suffix;
    private long expiration;

    protected BaseFileCache(File dir, String prefix, String suffix, long expiration)
    {
        this.dir = dir;
        this.prefix = prefix;
        this.suffix = suffix;
        this.expiration = expiration;
    }

    protected abstract void write(K key, V content, OutputStream stream);

    protected abstract V read(K key, InputStream stream);

    public void setExpiration(long expiration)
    {
        this.expiration = expiration;
    }

    public synchronized void put(K key, V content) throws IOException
    {
        // The directory is created here on demand; when it does not exist, get simply finds no
        // file and returns null.
        dir.mkdirs();
        try (OutputStream stream = new FileOutputStream(getFile(key)))
        {
            write(key, content, stream);
        }
    }

    public synchronized V get(K key) throws IOException
    {
        File file = getFile(key);
        if (!file.isFile())
        {
            return null;
        }
        // With an expiration of 60000 ms, a file last written 61 seconds ago is deleted here and
        // reported as absent. setExpiration also applies to files that are already stored.
        if (System.currentTimeMillis() - file.lastModified() > expiration)
        {
            file.delete();
            return null;
        }
        try (InputStream stream = new FileInputStream(file))
        {
            return read(key, stream);
        }
    }

    public synchronized void remove(K key)
    {
        try
        {
            getFile(key).delete();
        }
        catch (IOException e)
        {
            if (LogConfig.isLoggingEnabled())
            {
                Log.w(logTag, "Removing the key '" + key + "' from the cache has failed", e);
            }
        }
    }

    private File getFile(K key) throws IOException
    {
        // URL-encoding keeps keys that contain slashes or other path characters inside dir. The
        // IOException comes from encode's signature, whose UnsupportedEncodingException is a
        // subclass of it.
        return new File(dir, prefix + URLEncoder.encode(String.valueOf(key), "UTF-8") + suffix);
    }
}
