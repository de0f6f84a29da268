/*
 * Adapts a ListView-style BaseAdapter to the AdapterWrapper interface by forwarding each call.
 * This lets code written against AdapterWrapper treat it like a RecyclerView adapter.
 */
package com.nornera.android.private_;

import android.widget.BaseAdapter;

public class BaseAdapterWrapper implements AdapterWrapper
{

    private BaseAdapter adapter;

    public BaseAdapterWrapper(BaseAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public int getCount()
    {
        return adapter.getCount();
    }

    @Override
    public int getItemViewType(int position)
    {
        return adapter.getItemViewType(position);
    }

    @Override
    public int getDistinctViewTypeCount()
    {
        return adapter.getViewTypeCount();
    }

    @Override
    public long getItemId(int position)
    {
        return adapter.getItemId(position);
    }

    /**
     * Example: with getViewTypeCount() of 3, types 0 to 2 are in use, so 3 is returned as the
     * first free type.
     */
    @Override
    public int findUnusedViewType()
    {
        // View types of a BaseAdapter range from 0 to getViewTypeCount() - 1
        return adapter.getViewTypeCount();
    }

    @Override
    public Object getItem(int position)
    {
        return adapter.getItem(position);
    }
}
