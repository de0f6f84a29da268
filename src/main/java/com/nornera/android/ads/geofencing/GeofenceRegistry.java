/*
 * Keeps the live GeofenceEventListener objects in memory and persists only their categories
 * through PersistentModel, so the categories survive a restart while the listeners must be added
 * again. Adding and removing listeners update both sets under the object lock and save the
 * categories. The boolean results tell callers whether the persisted category set grew or shrank.
 * getCategories derives categories from the current listeners only, so it can differ from the
 * persisted field.
 */
package com.nornera.android.ads.geofencing;

import android.content.Context;
import android.support.annotation.NonNull;

import com.nornera.android.log.LogTagUtils;
import com.nornera.android.models.util.JsonModel;
import com.nornera.android.models.util.PersistentModel;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class GeofenceRegistry extends PersistentModel
{
    private static final String LOG_TAG = LogTagUtils.getTag(GeofenceRegistry.class);

    // -- Only the Categories are persisted
    @JsonModel.JsonField(key = "categories")
    Set<String> categories;

    final Set<GeofenceEventListener> listeners;

    public GeofenceRegistry(Context context)
    {
        super(0, false);
        // restore runs before the null check because it may fill categories from storage; the
        // empty set is created only when nothing was restored.
        restore(context);
        listeners = new HashSet<>();
        if (categories == null)
        {
            categories = new HashSet<>();
        }
    }

    @NonNull
    public synchronized Set<String> getCategories()
    {
        // Builds a fresh set from the in-memory listeners, so right after a restart it is empty
        // while the persisted categories still hold the stored values.
        Set<String> categories = new HashSet<>();
        for (GeofenceEventListener listener : listeners)
        {
            categories.add(listener.getCategory());
        }
        return categories;
    }

    // --- Listener Registry
    public synchronized boolean addListener(Context context, GeofenceEventListener listener)
    {
        listeners.add(listener);
        // True only when the category was not already persisted; a second listener with the same
        // category returns false.
        boolean needsReload = categories.add(listener.getCategory());
        save(context);
        return needsReload;
    }

    public synchronized boolean addListeners(Context context, Collection<GeofenceEventListener> listeners)
    {
        this.listeners.addAll(listeners);
        // -- Registering the Categories
        Set<String> categories = getCategories();
        // Merges the categories of every registered listener, not just the new ones, and returns
        // true if any of them was new to the persisted set.
        boolean needsReload = this.categories.addAll(categories);
        save(context);
        return needsReload;
    }

    public synchronized boolean hasNoListeners()
    {
        return listeners.isEmpty();
    }

    public synchronized  boolean removeListener(Context context, GeofenceEventListener listener)
    {
        // Returns true and saves only when the last listener of a category is removed; removing
        // one of two listeners that share a category returns false and saves nothing.
        if (listeners.contains(listener))
        {
            listeners.remove(listener);
            // Only drop the category when no other listener uses it
            if (!getCategories().contains(listener.getCategory()))
            {
                this.categories.remove(listener.getCategory());
                save(context);
                return true;
            }
        }
        return false;
    }

    public synchronized Set<GeofenceEventListener> getListeners()
    {
        // Hands out the backing set itself rather than a copy.
        return listeners;
    }

    @Override
    public synchronized boolean clear(Context context)
    {
        // Both sets are emptied before the base class clears the stored data.
        categories.clear();
        listeners.clear();
        return super.clear(context);
    }

    // --- PersistentModel Methods

    @Override
    public String getUniqueName()
    {
        return "0pFECo4CqmIKrEBFmDUQ";
    }

    @Override
    protected void onUpgrade(int storedVersion, String json)
    {
    }

    @Override
    protected void onDowngrade(int storedVersion, String json)
    {
    }

}
