/*
 * Builds a HashSet from varargs and adds values to collections while skipping nulls.
 */
package com.nornera.android.private_;

import java.util.Collection;
import java.util.HashSet;

public class CollectionUtils
{

    @SuppressWarnings("unchecked")
    public static <T> Collection<T> createHashSet(final T... values)
    {
        return new HashSet<T>(){{
            for (T value : values)
            {
                add(value);
            }
        }};
    }


    /**
     * False for a null value or when the collection rejects the value, such as a duplicate in a
     * set.
     */
    public static <T> boolean addIfNotNull(Collection<T> collection, T value)
    {
        return value != null && collection.add(value);
    }

}
