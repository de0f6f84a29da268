package com.nornera.android.exception;

/**
 * A retail map has no image to show.
 */
public class RetailMapImageInvalidException extends NorneRaAPIException
{
    /**
     * A public subtype, so ExceptionMapping passes it to listeners unchanged.
     */
    private static final long serialVersionUID = 4022146542418806120L;

    public RetailMapImageInvalidException(String message)
    {
        super(message);
    }
}
