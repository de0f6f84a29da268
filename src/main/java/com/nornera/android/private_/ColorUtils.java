package com.nornera.android.private_;

public final class ColorUtils
{
    /**
     * @return the colour as an SVG fill that keeps the alpha: #AARRGGBB
     */
    public static String toHex(int argb)
    {
        // E.g. 0x80FF0000 gives "#80FF0000"; negative ints are printed as their 32 bits.
        return String.format("#%08X", argb);
    }
}
