/*
 * Appends a value under a key in a map of lists, creating the list on the key's first use;
 * duplicates are kept.
 */
package com.nornera.android.private_;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MultiMapUtils {
    public static <K, V> void addToMultiMap(HashMap<K, List<V>> map, K key, V value) {
        List<V> values = map.get(key);
        if (values == null) {
            values = new ArrayList<V>();
            map.put(key, values);
        }
        values.add(value);
    }
}
