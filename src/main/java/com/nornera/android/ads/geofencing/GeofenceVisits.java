/*
 * Maps each geofence to its current visit, so adding a visit for a geofence already present
 * replaces the old one.
 */
package com.nornera.android.ads.geofencing;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GeofenceVisits {

    /**
     * Keys compare by every SimpleGeofence field, including the retail id list, so a lookup needs
     * an equal geofence, not just one with the same id.
     */
    HashMap<SimpleGeofence, GeofenceVisit> visits;

    GeofenceVisits() {
        visits = new HashMap<>();
    }

    int visitCount() {
        return visits.size();
    }

    GeofenceVisit getVisit(SimpleGeofence geofence) {
        return visits.get(geofence);
    }

    void addVisit(SimpleGeofence geofence, GeofenceVisit visit) {
        visits.put(geofence, visit);
    }

    Iterable<? extends Map.Entry<SimpleGeofence, GeofenceVisit>> getEntries() {
        return visits.entrySet();
    }

    Set<SimpleGeofence> getGeofences() {
        return visits.keySet();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeofenceVisits that = (GeofenceVisits) o;

        return !(visits != null ? !visits.equals(that.visits) : that.visits != null);

    }

    @Override
    public int hashCode() {
        return visits != null ? visits.hashCode() : 0;
    }
}
