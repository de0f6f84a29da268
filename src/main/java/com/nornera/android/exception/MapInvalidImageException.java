package com.nornera.android.exception;

/**
 * A map image is not a valid map SVG.
 */
public class MapInvalidImageException extends NorneRaAPIException
{
    /**
     * A public subtype, so ExceptionMapping passes it unchanged; keep this fixed.
     */
    private static final long serialVersionUID = -1218094312946536779L;

    public MapInvalidImageException(String message)
    {
        super(message);
    }

    public MapInvalidImageException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
