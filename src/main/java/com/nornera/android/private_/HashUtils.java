package com.nornera.android.private_;

/**
 * Hex encoding of hashes and signatures.
 */
public final class HashUtils
{
    private HashUtils()
    {
    }

    /**
     * Lowercase hex, two digits a byte.
     */
    public static String hex(byte[] bytes)
    {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            // Masking with 0xf undoes sign extension. E.g. byte -1 gives "ff".
            builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }
}
