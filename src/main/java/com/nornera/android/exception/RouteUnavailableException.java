/*
 * Reports that no route can be traced; the message and cause go straight to NorneRaAPIException.
 */
package com.nornera.android.exception;

/**
 * No route can be traced.
 */
public class RouteUnavailableException extends NorneRaAPIException
{
    private static final long serialVersionUID = -6120183434402659905L;

    public RouteUnavailableException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
