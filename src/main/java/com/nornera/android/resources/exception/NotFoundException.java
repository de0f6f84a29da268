package com.nornera.android.resources.exception;

/**
 * Wraps an unexpected failure, such as a response that could not be parsed.
 */
public class NotFoundException extends NorneRaException
{
    /**
     * Keep this value so serialized instances stay readable across builds.
     */
    private static final long serialVersionUID = 4937417387925364419L;

    public NotFoundException(Throwable cause)
    {
        // The message is derived from the cause.
        super(NorneRaException.getFormattedMessage(cause), cause);
    }

    public NotFoundException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
