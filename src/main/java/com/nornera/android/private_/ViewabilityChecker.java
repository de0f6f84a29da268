package com.nornera.android.private_;

import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * To check if given views are visible enough according with given parameters.
 */
public class ViewabilityChecker
{
    private final Rect visibleRect = new Rect();


    /**
     * True once the visible time has reached the minimum duration, both in milliseconds.
     */
    public boolean hasEnoughDuration(long elapsedTime, int minimumDuration)
    {
        return elapsedTime >= minimumDuration;
    }

    public boolean isVisibleEnough(@Nullable View view, int minimumPercentage)
    {
        boolean isVisible = false;

        if (view != null
                && view.isShown()
                && DisplayUtils.isScreenOn(view.getContext())
                && ViewUtils.isAttachedToWindow(view)
                && view.getGlobalVisibleRect(this.visibleRect))
        {
            // Both products are computed in long to avoid int overflow on large views.
            long visibleViewArea = (long) visibleRect.height() * visibleRect.width();
            long totalViewArea = (long) view.getHeight() * view.getWidth();
            // Uses cross-multiplication to avoid integer division; e.g. a 100x50 visible part of a
            // 100x100 view is 5000*100 >= 50*10000, which passes at 50%. A zero-size view never
            // counts as visible.
            if (totalViewArea > 0 && visibleViewArea * 100 >= minimumPercentage * totalViewArea)
            {
                isVisible = true;
            }
        }

        return isVisible;
    }
}
