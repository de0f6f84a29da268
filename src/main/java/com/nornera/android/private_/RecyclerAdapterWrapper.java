/*
 * Adapts a RecyclerView.Adapter to the AdapterWrapper interface. RecyclerView adapters do not
 * declare a view type count, so the set of types is found by scanning each item's view type.
 */
package com.nornera.android.private_;

import android.support.v7.widget.RecyclerView;

import com.nornera.android.R;

import java.util.HashSet;
import java.util.Set;

public class RecyclerAdapterWrapper implements AdapterWrapper
{

    private RecyclerView.Adapter adapter;

    public RecyclerAdapterWrapper(RecyclerView.Adapter adapter)
    {
        this.adapter = adapter;
    }

    private Set<Integer> getDistinctViewTypes()
    {
        Set<Integer> viewTypes = new HashSet<>();

        for (int i = 0, n = adapter.getItemCount(); i < n; i++)
        {
            viewTypes.add(adapter.getItemViewType(i));
        }
        return viewTypes;
    }

    @Override
    public int getCount()
    {
        return adapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position)
    {
        return adapter.getItemViewType(position);
    }

    @Override
    public int getDistinctViewTypeCount()
    {
        return getDistinctViewTypes().size();
    }

    @Override
    public long getItemId(int position)
    {
        return adapter.getItemId(position);
    }


    @Override
    public int findUnusedViewType()
    {
        int viewType = R.id.ilm_native_ad;
        Set<Integer> distinctViewTypes = getDistinctViewTypes();
        // Starts from a resource id and steps up until it finds a value no item uses. For example,
        // if items use that id and id+1, then id+2 is returned. Each call rescans all items.
        while (distinctViewTypes.contains(viewType))
        {
            viewType++;
        }
        return viewType;
    }

    @Override
    public Object getItem(int position)
    {
        // RecyclerView.Adapter exposes no item objects, so every position returns null.
        return null;
    }
}
