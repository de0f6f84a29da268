/*
 * Callback contract for geofence events: implementers supply the GeofenceDatabase that holds
 * fences and visits, and receive the fences that entered, dwelt, exited, need a refresh poll or
 * were removed, along with the location.
 */
package com.nornera.android.ads.geofencing;

import com.nornera.android.models.LocationResult;

import java.util.Collection;

public interface GeofenceActions
{

    GeofenceDatabase getStore();

    void onEnter(Collection<SimpleGeofence> fences, LocationResult location);

    void onDwell(Collection<SimpleGeofence> fences, LocationResult location);

    void onExit(Collection<SimpleGeofence> fences, LocationResult location);

    void onRefresh(Collection<SimpleGeofence> fences, LocationResult location);

    void onRemove(Collection<SimpleGeofence> fences, LocationResult location);
}
