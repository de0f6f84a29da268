package com.nornera.android.private_;

import java.util.ArrayDeque;

/**
 * Keeps released items, up to its capacity, and hands them out again; when it holds none, the
 * factory makes a new one. Items are not cleared.
 */
public class RecyclingPool<T>
{
    private final PoolItemFactory factory;
    private final int capacity;
    private final ArrayDeque<T> items;

    public RecyclingPool(PoolItemFactory factory, int capacity)
    {
        this.factory = factory;
        this.capacity = capacity;
        this.items = new ArrayDeque<T>(capacity);
    }

    @SuppressWarnings("unchecked")
    public synchronized T acquire()
    {
        // push and poll both work at the head of the deque, so the last item released is the first
        // handed out.
        T item = items.poll();
        return item != null ? item : (T) factory.newItem();
    }

    public synchronized void release(T item)
    {
        // A full pool drops the item for the garbage collector. A null item throws, because
        // ArrayDeque holds no nulls.
        if (items.size() < capacity)
        {
            items.push(item);
        }
    }
}
