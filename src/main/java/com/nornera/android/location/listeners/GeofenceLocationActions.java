/*
 * Adapts InternalLocationListener so implementers write only onLocation, which the default
 * onLocationResult forwards to unchanged; onError remains to implement.
 */
package com.nornera.android.location.listeners;

import com.nornera.android.models.LocationResult;
import com.nornera.android.models.ObjectRegistry;

/**
 * An internal listener whose result callback is named onLocation.
 */
public interface GeofenceLocationActions extends InternalLocationListener
{
    void onLocation(LocationResult result, ObjectRegistry registry);

    @Override
    default void onLocationResult(LocationResult result, ObjectRegistry registry)
    {
        onLocation(result, registry);
    }
}
