/*
 * Finds the first and last children of a RecyclerView's layout manager that are at least partly
 * visible, and converts them into adapter positions. It works for both vertically and horizontally
 * scrolling lists.
 */
package com.nornera.android.private_;

import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class VisibleItemsHelper
{

    final RecyclerView.LayoutManager layoutManager;
    final RecyclerView recyclerView;

    public VisibleItemsHelper(RecyclerView recyclerView)
    {
        if(recyclerView == null)
        {
            throw new NullPointerException("Recycler View is null");
        }
        this.recyclerView = recyclerView;
        // The layout manager is read once here. getFirstVisiblePosition and getLastVisiblePosition
        // need it to be non-null, while getItemCount returns 0 for null.
        this.layoutManager = recyclerView.getLayoutManager();


    }


    /**
     * Scans children from start toward end, with end exclusive, stepping by +1 or -1. When
     * completely is false, the first child overlapping the padded area is returned. When it is
     * true, a fully visible child wins, and if acceptPartial is set, the first partly visible
     * child is the fallback.
     */
    private View findVisibleChild(int start, int end, boolean completely, boolean acceptPartial)
    {
        OrientationHelper helper;

        if (layoutManager.canScrollVertically())
        {
            helper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        else
        {
            helper = OrientationHelper.createHorizontalHelper(layoutManager);
        }

        final int paddedStart = helper.getStartAfterPadding();
        final int paddedEnd = helper.getEndAfterPadding();
        final int next = end > start ? 1 : -1;
        View partiallyVisible = null;

        for (int i = start; i != end; i += next)
        {
            View child = layoutManager.getChildAt(i);
            int childStart = helper.getDecoratedStart(child);
            int childEnd = helper.getDecoratedEnd(child);

            // Overlap test example: a child spanning 90 to 130, with padded bounds 0 to 100,
            // overlaps because 90 < 100 and 130 > 0.
            if (childStart < paddedEnd && childEnd > paddedStart)
            {
                if (!completely)
                {
                    return child;
                }
                else if (childStart >= paddedStart && childEnd <= paddedEnd)
                {
                    return child;
                }
                else if (acceptPartial && partiallyVisible == null)
                {
                    partiallyVisible = child;
                }
            }
        }

        return partiallyVisible;
    }


    public int getItemCount()
    {
        return layoutManager == null ? 0 : layoutManager.getItemCount();
    }

    public int getFirstVisiblePosition()
    {
        View view = findVisibleChild(0, layoutManager.getChildCount(), false, true);
        return view == null ? -1 : recyclerView.getChildAdapterPosition(view);
    }

    public int getLastVisiblePosition()
    {
        // Scans from the last child down to index 0, since an end of -1 is exclusive, so the last
        // visible child is found first. With no children, start is -1, which equals end, so -1 is
        // returned.
        View view = findVisibleChild(layoutManager.getChildCount() - 1, -1, false, true);
        return view != null ? recyclerView.getChildAdapterPosition(view) : -1;
    }
}
