package com.nornera.android.private_;

/**
 * Makes the items of a {@link RecyclingPool} when it has none to give.
 */
public interface PoolItemFactory
{
    /**
     * Must return a new item of the pool's type, because the pool casts it unchecked.
     */
    Object newItem();
}
