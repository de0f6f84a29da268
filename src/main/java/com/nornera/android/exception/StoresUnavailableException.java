package com.nornera.android.exception;

/**
 * The retail's stores could not be loaded.
 */
public class StoresUnavailableException extends NorneRaAPIException
{
    /**
     * A public subtype, so ExceptionMapping passes it to listeners unchanged.
     */
    private static final long serialVersionUID = 3306474393577009021L;

    public StoresUnavailableException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
