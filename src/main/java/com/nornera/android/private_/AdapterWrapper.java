package com.nornera.android.private_;

/**
 * One view of a ListView or RecyclerView adapter of the app.
 */
public interface AdapterWrapper
{
    int getCount();

    int getItemViewType(int position);

    int getDistinctViewTypeCount();

    long getItemId(int position);

    int findUnusedViewType();

    Object getItem(int position);
}
