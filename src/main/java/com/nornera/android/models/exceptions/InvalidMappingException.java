package com.nornera.android.models.exceptions;

import com.nornera.android.resources.exception.NorneRaException;

/**
 * A model could not be read from or written to JSON.
 */
public class InvalidMappingException extends NorneRaException
{
    /**
     * A fixed serial UID keeps the serialized form stable while the class is unchanged.
     */
    private static final long serialVersionUID = -3263640370478392573L;

    public InvalidMappingException(String message)
    {
        super(message);
    }

    /**
     * The cause carries the JSON or reflection failure behind it.
     */
    public InvalidMappingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
