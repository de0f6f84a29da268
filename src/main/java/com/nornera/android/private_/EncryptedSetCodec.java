package com.nornera.android.private_;

/**
 * Codec of the SDK's hidden constants.
 */
public final class EncryptedSetCodec
{
    private EncryptedSetCodec()
    {
    }

    /**
     * Does not decode: the values given here stay hidden and are returned unchanged.
     */
    public static String decodeValue(String value)
    {
        // The argument comes back unchanged; null stays null.
        return value;
    }
}
