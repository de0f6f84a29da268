package com.nornera.android.exception;

import com.nornera.android.resources.exception.NorneRaException;

/**
 * An advertisement or its view is not valid.
 */
public class AdvertisementException extends NorneRaException
{
    /**
     * Keep this fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 1931427396361934530L;

    public AdvertisementException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
