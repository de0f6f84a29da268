/*
 * Keeps at most one LocationFix per provider. Putting a second fix for the same provider replaces
 * the first, and getEntry returns null for a provider never stored.
 */
package com.nornera.android.models;

import java.io.Serializable;
import java.util.HashMap;

public class ObjectRegistry
        implements Serializable
{
    private final HashMap<LocationFix.Provider, LocationFix> entries = new HashMap<>();

    public LocationFix getEntry(LocationFix.Provider provider)
    {
        return entries.get(provider);
    }

    public void putEntry(LocationFix locationFix)
    {
        entries.put(locationFix.getProvider(), locationFix);
    }
}
