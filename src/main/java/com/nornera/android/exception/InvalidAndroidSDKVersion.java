package com.nornera.android.exception;

/**
 * The device's Android version is below the one the SDK needs.
 */
public class InvalidAndroidSDKVersion extends NorneRaAPIException
{
    /**
     * A public subtype, so ExceptionMapping passes it to listeners unchanged.
     */
    private static final long serialVersionUID = 2617356207117520863L;

    public InvalidAndroidSDKVersion(String message)
    {
        super(message);
    }
}
