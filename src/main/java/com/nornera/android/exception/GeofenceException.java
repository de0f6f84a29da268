/*
 * Reports a failure to read, store or register geofences, with or without a cause; both
 * constructors pass their arguments straight to NorneRaException.
 */
package com.nornera.android.exception;

import com.nornera.android.resources.exception.NorneRaException;

/**
 * Geofences could not be read, stored or registered.
 */
public class GeofenceException extends NorneRaException
{
    private static final long serialVersionUID = -8617163929061232010L;

    public GeofenceException(String message)
    {
        super(message);
    }

    public GeofenceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
