package com.nornera.android.exception.util;

import com.nornera.android.exception.NorneRaAPIException;
import com.nornera.android.resources.exception.NorneRaException;

/**
 * Maps the SDK's internal errors to the public exception that its listeners receive.
 */
public final class ExceptionMapping
{
    /**
     * A null argument throws NullPointerException at getFormattedMessage.
     */
    public static NorneRaAPIException parseException(NorneRaException exception)
    {
        // Public exceptions, subclasses included, pass through; others are wrapped with their
        // formatted message.
        if (exception instanceof NorneRaAPIException)
        {
            return (NorneRaAPIException) exception;
        }
        return new NorneRaAPIException(exception.getFormattedMessage(), exception);
    }
}
