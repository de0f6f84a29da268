package com.nornera.android.ads.geofencing;

import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.nornera.android.models.LocationResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Static helpers over geofences, their ids and transition flags.
 */
public final class GeofenceUtils
{
    private GeofenceUtils()
    {
    }

    static Collection<String> getGeofenceIds(GeofenceVisits visits)
    {
        return getIds(visits.getGeofences());
    }

    static Collection<String> getIds(Collection<SimpleGeofence> geofences)
    {
        // A list, not a set: duplicate ids stay, and contains scans it.
        Collection<String> ids = new ArrayList<>();
        for (SimpleGeofence geofence : geofences)
        {
            ids.add(geofence.geofenceId);
        }
        return ids;
    }

    static Collection<String> getRequestIds(List<Geofence> geofences)
    {
        Collection<String> ids = new ArrayList<>();
        for (Geofence geofence : geofences)
        {
            ids.add(geofence.getRequestId());
        }
        return ids;
    }

    static boolean hasFlag(int value, int flag)
    {
        // True when any bit of the flag is set: hasFlag(3, 2) is true, hasFlag(4, 2) is false.
        return (value & flag) != 0;
    }

    /**
     * The fences that monitor the given transition (Geofence.GEOFENCE_TRANSITION_*).
     */
    static Collection<SimpleGeofence> filterByType(Collection<SimpleGeofence> geofences, int transition)
    {
        Collection<SimpleGeofence> filtered = new ArrayList<>();
        for (SimpleGeofence geofence : geofences)
        {
            if (hasFlag(geofence.monitoredTransition, transition))
            {
                filtered.add(geofence);
            }
        }
        return filtered;
    }

    /**
     * False when the location has no coordinates.
     */
    static boolean isInsideFence(SimpleGeofence geofence, LocationResult location)
    {
        if (location == null || !location.hasCoordinates())
        {
            return false;
        }
        // distanceBetween writes the distance in meters into distance[0]; a point exactly on the
        // radius counts as inside.
        float[] distance = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.latitude,
                geofence.longitude, distance);
        return distance[0] <= geofence.radius;
    }

    /**
     * The poll interval of a fence at the location: its in-poll rate inside it, else its out-poll
     * rate. 0 or less means no polling.
     */
    static long getDelay(SimpleGeofence geofence, LocationResult location)
    {
        // With a null location or one without coordinates the fence counts as outside, so its
        // out-poll rate is used.
        return isInsideFence(geofence, location) ? geofence.inPollRate : geofence.outPollRate;
    }
}
