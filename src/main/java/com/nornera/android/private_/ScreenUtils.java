/*
 * Reads the display metrics of the context's resources and copies their pixel width and height
 * into a new Size.
 */
package com.nornera.android.private_;

import android.content.Context;
import android.util.DisplayMetrics;

import com.nornera.android.models.Size;

public final class ScreenUtils
{
    /**
     * The screen size in pixels.
     */
    public static Size getScreenSize(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Size size = new Size();
        size.setSize(metrics.widthPixels, metrics.heightPixels);
        return size;
    }
}
