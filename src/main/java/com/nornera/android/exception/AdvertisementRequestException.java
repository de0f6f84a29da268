/*
 * Reports a failed ad request as an AdvertisementException, passing message and cause on
 * unchanged.
 */
package com.nornera.android.exception;

/**
 * An advertisement could not be requested.
 */
public class AdvertisementRequestException extends AdvertisementException
{
    private static final long serialVersionUID = 7442519417219427391L;

    public AdvertisementRequestException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
