/*
 * Adapts InternalLocationListener so implementers write only onLocationError, which the default
 * onError forwards to unchanged; onLocationResult stays abstract.
 */
package com.nornera.android.location.listeners;

import com.nornera.android.location.LocationError;
import com.nornera.android.models.ObjectRegistry;

/**
 * An internal listener whose error callback is named onLocationError.
 */
public interface LocationUpdateListener extends InternalLocationListener
{
    void onLocationError(LocationError error, ObjectRegistry registry);

    @Override
    default void onError(LocationError error, ObjectRegistry registry)
    {
        onLocationError(error, registry);
    }
}
