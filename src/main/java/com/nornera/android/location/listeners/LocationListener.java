package com.nornera.android.location.listeners;

import com.nornera.android.location.LocationError;
import com.nornera.android.models.Location;

/**
 * Receives the locations requested through NorneRa, on the main thread.
 */
public interface LocationListener extends BaseLocationListener
{
    void onLocationReceived(Location location);

    /**
     * The failure counterpart of onLocationReceived, also called on the main thread.
     */
    void onLocationError(LocationError error);
}
