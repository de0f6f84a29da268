package com.nornera.android.private_;

import android.location.Location;

/**
 * Receives a fix from the platform's location providers.
 */
public interface LocationCallback
{
    /**
     * The timestamp is boxed, so callers may pass null.
     */
    void onLocation(Location location, Long timestamp);
}
