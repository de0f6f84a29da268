package com.nornera.android.private_;

/**
 * An SVG map that breaks the SVG rules or the map's own (see MapSvgObject).
 */
public class SvgException extends RuntimeException
{
    /**
     * Unchecked; SvgPictureBuilder.build turns it into an IOException while drawing.
     */
    public SvgException(String message)
    {
        super(message);
    }
}
