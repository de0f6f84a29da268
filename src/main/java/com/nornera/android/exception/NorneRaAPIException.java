package com.nornera.android.exception;

import com.nornera.android.resources.exception.NorneRaException;

/**
 * The error that the SDK's public calls report to the app.
 */
public class NorneRaAPIException extends NorneRaException
{
    /**
     * Subtypes of this class pass through ExceptionMapping unchanged.
     */
    private static final long serialVersionUID = -6384525404426016226L;

    public NorneRaAPIException(String message)
    {
        super(message);
    }

    /**
     * ExceptionMapping wraps internal errors with this constructor and keeps them as the cause.
     */
    public NorneRaAPIException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
