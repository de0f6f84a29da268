/*
 * Tells whether a view is attached to a window, using its window token before KitKat.
 */
package com.nornera.android.private_;

import android.os.Build;
import android.view.View;

public final class ViewUtils
{
    public static boolean isAttachedToWindow(View view)
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? view.isAttachedToWindow()
                : view.getWindowToken() != null;
    }
}
