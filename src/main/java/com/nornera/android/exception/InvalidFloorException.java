package com.nornera.android.exception;

/**
 * The retail has no such floor.
 */
public class InvalidFloorException extends NorneRaAPIException
{
    /**
     * A public subtype, so ExceptionMapping passes it to listeners unchanged.
     */
    private static final long serialVersionUID = 6911733931560262145L;

    public InvalidFloorException(String message)
    {
        super(message);
    }
}
