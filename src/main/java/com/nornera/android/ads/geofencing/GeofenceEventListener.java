package com.nornera.android.ads.geofencing;

import com.nornera.android.models.LocationResult;

import java.util.Collection;

/**
 * Receives geofence events for fences of the category it returns.
 */
public interface GeofenceEventListener
{
    String getCategory();

    /**
     * @param event    raised
     * @param triggers the Geofences that are related to this Event
     * @param location where the Event was triggered at.
     */
    void onEvent(int event, Collection<SimpleGeofence> triggers, LocationResult location);
}
