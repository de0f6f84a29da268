/*
 * Turns each RecyclerView scroll callback into a report of the first and last visible adapter
 * positions and the item count. Subclasses receive this by overriding onVisibleItemsChanged.
 */
package com.nornera.android.private_;

import android.support.v7.widget.RecyclerView;

import java.util.WeakHashMap;

public abstract class ItemVisibilityListener extends RecyclerView.OnScrollListener
{

    /**
     * Helpers are created on first scroll and reused for each RecyclerView. The map holds its keys
     * weakly.
     */
    private WeakHashMap<RecyclerView, VisibleItemsHelper> helpers = new WeakHashMap<>();

    private VisibleItemsHelper getHelper(RecyclerView recyclerView)
    {
        VisibleItemsHelper helper = helpers.get(recyclerView);
        if (helper == null)
        {
            helper = new VisibleItemsHelper(recyclerView);
            helpers.put(recyclerView, helper);
        }
        return helper;
    }

    /**
     * Empty by default. onScrolled is final, so overriding this method is the only way to receive
     * updates. Positions are -1 when no child is visible.
     */
    public void onVisibleItemsChanged(RecyclerView recyclerView, int firstVisiblePosition, int lastVisiblePosition, int itemCount)
    {

    }


    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy)
    {
        VisibleItemsHelper helper = getHelper(recyclerView);
        onVisibleItemsChanged(recyclerView, helper.getFirstVisiblePosition(), helper.getLastVisiblePosition(), helper.getItemCount());
    }
}
