package com.nornera.android.private_;

import java.util.ArrayList;
import java.util.List;

/**
 * Values paired with the ids of the rows they were read from.
 */
public class IdValueList<T>
{
    /**
     * The two lists always grow together, so the value at an index was read from the row whose id
     * has the same index.
     */
    private final List<Long> ids = new ArrayList<>();
    private final List<T> values = new ArrayList<>();

    public void add(long id, T value)
    {
        ids.add(id);
        values.add(value);
    }

    public boolean isEmpty()
    {
        return ids.isEmpty();
    }

    public List<Long> getIds()
    {
        return ids;
    }

    public List<T> getValues()
    {
        return values;
    }
}
