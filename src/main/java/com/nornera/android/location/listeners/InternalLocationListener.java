package com.nornera.android.location.listeners;

import com.nornera.android.location.LocationError;
import com.nornera.android.models.LocationResult;
import com.nornera.android.models.ObjectRegistry;

/**
 * Receives the full location result and its provider entries, on the delivering thread.
 */
public interface InternalLocationListener extends BaseLocationListener
{
    /**
     * Failures also carry the provider entries, not only results do.
     */
    void onError(LocationError error, ObjectRegistry registry);

    void onLocationResult(LocationResult result, ObjectRegistry registry);
}
