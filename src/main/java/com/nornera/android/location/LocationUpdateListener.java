package com.nornera.android.location;

import com.nornera.android.models.LocationResult;
import com.nornera.android.models.ObjectRegistry;

/**
 * Receives the locations the location service produces, and its failures.
 */
public interface LocationUpdateListener extends Thread.UncaughtExceptionHandler
{
    /**
     * Each published location, together with the registry of its provider entries.
     */
    void onLocationUpdate(LocationResult result, ObjectRegistry registry);

    void onTrackingStopped();
}
