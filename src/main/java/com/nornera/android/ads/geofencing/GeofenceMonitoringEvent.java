/*
 * Carries one geofence monitoring trigger: a fixed source id set at construction, plus the
 * location, triggering geofence ids, transition and time, which are filled in afterwards through
 * setters or package access.
 */
package com.nornera.android.ads.geofencing;

import android.location.Location;

import com.nornera.android.models.LocationResult;

import java.util.Collection;

public class GeofenceMonitoringEvent {
    /**
     * Source code of the event; getSourceName gives a name for the values 1, 2, 4 and 8.
     */
    final int id;
    /**
     * Has no setter and is assigned only through package access.
     */
    LocationResult locationResult;
    Collection<String> triggeringGeofences;
    Location location;
    int transitionEvent;
    long timestamp;

    GeofenceMonitoringEvent(int id) {
        this.id = id;
    }

    /**
     * Matches the exact id only, so any other value, including a sum such as 3, returns null, and
     * toString then prints id=null.
     */
    public String getSourceName() {
        String name = null;
        switch (id) {
            case 1:
                name = "Polling alarm";
                break;
            case 2:
                name = "Expiration alarm";
                break;
            case 4:
                name = "Google Geofencing API";
                break;
            case 8:
                name = "New Geofences";
                break;
        }
        return name;
    }

    public void setTransitionEvent(int transitionEvent) {
        this.transitionEvent = transitionEvent;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setTriggeringGeofences(Collection<String> triggeringGeofences) {
        this.triggeringGeofences = triggeringGeofences;
    }

    @Override
    public String toString() {
        return "GeofenceMonitoringEvent{" +
                "id=" + getSourceName() +
                ", locationResult=" + locationResult +
                ", triggeringGeofences=" + triggeringGeofences +
                ", location=" + location +
                ", transitionEvent=" + transitionEvent +
                '}';
    }
}
