package com.nornera.android.private_;

import android.graphics.drawable.Drawable;

/**
 * A parsed SVG document, drawable at its own size.
 */
public class SvgDocument
{
    private final Drawable drawable;

    /**
     * SvgPathParser.parse wraps its recorded picture here.
     */
    SvgDocument(Drawable drawable)
    {
        this.drawable = drawable;
    }

    public Drawable getDrawable()
    {
        return drawable;
    }
}
