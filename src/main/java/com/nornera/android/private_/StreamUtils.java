/*
 * Copies an input stream into a byte array, and wraps a byte array back into a stream.
 */
package com.nornera.android.private_;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils
{
    public static byte[] readFully(InputStream stream) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Reads until the end of the stream. The stream is not closed, so the caller still owns
        // it.
        while ((read = stream.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public static InputStream toInputStream(byte[] bytes)
    {
        return new ByteArrayInputStream(bytes);
    }
}
