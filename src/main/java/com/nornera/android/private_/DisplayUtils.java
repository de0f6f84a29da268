/*
 * Converts between density-independent pixels and pixels using the display density, and reports
 * whether the screen is on.
 */
package com.nornera.android.private_;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.PowerManager;

import com.nornera.android.models.Size;

public final class DisplayUtils
{
    public static float dpToPx(Context context, int dp)
    {
        // Example: 16 dp at density 2.0 gives 32.0 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    @SuppressWarnings("deprecation")
    public static boolean isScreenOn(Context context)
    {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20 (KITKAT_WATCH), so older devices fall back to the
        // deprecated isScreenOn.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive()
                : powerManager.isScreenOn();
    }

    public static void convertToDp(Context context, Size in, Size out)
    {
        float density = context.getResources().getDisplayMetrics().density;
        out.width = in.width / density;
        out.height = in.height / density;
    }

    public static void convertToDp(Context context, Rect in, Rect out)
    {
        float density = context.getResources().getDisplayMetrics().density;
        // Each edge is rounded separately: a left of 3 px at density 2.0 gives 1.5, which rounds
        // to 2 dp.
        out.set(Math.round(in.left / density), Math.round(in.top / density), Math.round(in.right / density),
                Math.round(in.bottom / density));
    }
}
