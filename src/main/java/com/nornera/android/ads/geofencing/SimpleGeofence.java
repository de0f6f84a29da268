/*
 * Holds, in final fields, one circular geofence together with how it is polled and reported, built
 * either through the nested Builder or from a Parcel. GeofenceDatabase rebuilds it from rows
 * through Builder, and toGeofence turns it into a Play Services Geofence with geofenceId as the
 * request id. equals and hashCode cover every field, which lets it key the map in GeofenceVisits.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.nornera.android.ads.geofencing;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class SimpleGeofence implements Parcelable {

    /**
     * Five minutes in milliseconds, 300000, narrowed to int; the value fits well within the int
     * range.
     */
    static final int DEFAULT_IN_POLL_RATE = (int) TimeUnit.MINUTES.toMillis(5);
    static final int DEFAULT_OUT_POLL_RATE = (int) TimeUnit.MINUTES.toMillis(5);

    /**
     * Lets Android recreate instances from a Parcel through the private constructor; newArray only
     * allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<SimpleGeofence> CREATOR
            = new Parcelable.Creator<SimpleGeofence>()
    {
        @Override
        public SimpleGeofence createFromParcel(Parcel parcel) {
            return new SimpleGeofence(parcel);
        }

        @Override
        public SimpleGeofence[] newArray(int i) {
            return new SimpleGeofence[i];
        }
    };

    /**
     * GeofenceDatabase.getMicroGeofences selects the value 1; toString labels 2 as Macro and every
     * other value as Micro.
     */
    public final int type;
    public final String category;
    public final String geofenceId;
    public final double latitude;
    public final double longitude;
    public final double radius;
    /**
     * An absolute time in epoch milliseconds, compared with System.currentTimeMillis by isExpired
     * and toGeofence.
     */
    public final long expirationDate;
    public final long inPollRate;
    public final long outPollRate;
    /**
     * Passed to Play Services as the set of transition flags that trigger this geofence.
     */
    public final int transitionTypes;
    public final int initialTrigger; // initial geofence trigger transition type
    public final int monitoredTransition;
    public final List<String> monitoredRetailIds;
    public final boolean trackTransition;
    public final String registerTransitionUrl;
    public final int loiteringDelay;
    public final int responsivenessDelay;

    /**
     * Package-private; outside the package, instances come from Builder or a Parcel.
     */
    SimpleGeofence(
            int type,
            String category,
            String id,
            double latitude,
            double longitude,
            double radius,
            long expiryDate,
            long inPollRate,
            long outPollRate,
            int transitionTypes,
            int initialTrigger,
            int monitoredTransition,
            boolean trackTransition,
            String registerTransitionUrl,
            List<String> monitoredRetailIds,
            int loiteringDelay,
            int responsivenessDelay)
    {
        this.type = type;
        this.category = category;
        this.geofenceId = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDate = expiryDate;
        this.inPollRate = inPollRate;
        this.outPollRate = outPollRate;
        this.transitionTypes = transitionTypes;
        this.initialTrigger = initialTrigger;
        this.monitoredTransition = monitoredTransition;
        // A null list becomes an empty ArrayList so that toString, equals, hashCode and
        // writeToParcel can use it without null checks; a non-null list is kept as given, not
        // copied.
        this.monitoredRetailIds = monitoredRetailIds == null ? new ArrayList<String>() : monitoredRetailIds;
        this.trackTransition = trackTransition;
        this.registerTransitionUrl = registerTransitionUrl;
        this.loiteringDelay = loiteringDelay;
        this.responsivenessDelay = responsivenessDelay;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, including
     * monitoredTransition before initialTrigger; changing one order without the other shifts every
     * later value.
     */
    private SimpleGeofence(Parcel parcel) {
        this.type = parcel.readInt();
        this.category = parcel.readString();
        this.geofenceId = parcel.readString();
        this.latitude = parcel.readDouble();
        this.longitude = parcel.readDouble();
        this.radius = parcel.readDouble();
        this.expirationDate = parcel.readLong();
        this.inPollRate = parcel.readLong();
        this.outPollRate = parcel.readLong();
        this.transitionTypes = parcel.readInt();
        this.monitoredTransition = parcel.readInt();
        this.initialTrigger = parcel.readInt();
        // Non-zero means true, matching the 1 or 0 that writeToParcel writes.
        this.trackTransition = parcel.readInt() != 0;
        this.registerTransitionUrl = parcel.readString();
        this.monitoredRetailIds = new ArrayList<>();
        parcel.readStringList(monitoredRetailIds);
        this.loiteringDelay = parcel.readInt();
        this.responsivenessDelay = parcel.readInt();
    }

    /**
     * Returns a random UUID in its 36-character dashed form, which can serve as a fresh
     * geofenceId.
     */
    static String generateId() {
        return UUID.randomUUID().toString();
    }

    /** Flag representing an expired geofence */
    boolean isExpired() {
        // The comparison is strictly greater, so at the exact expiration millisecond the geofence
        // still counts as live.
        return System.currentTimeMillis() > expirationDate;
    }

    /**
     * Builds the Play Services geofence; geofenceId becomes the request id used to match
     * transitions back to this object. Radius is narrowed from double to float. Play Services
     * takes the time left until expirationDate as the expiration duration.
     */
    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(geofenceId)
                .setTransitionTypes(transitionTypes)
                .setCircularRegion(latitude, longitude, (float) radius)
                .setLoiteringDelay(loiteringDelay)
                .setExpirationDuration(Math.max(0L, expirationDate - System.currentTimeMillis()))
                .setNotificationResponsiveness(responsivenessDelay)
                .build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Compares every field, with doubles going through Double.compare, so NaN equals NaN and 0.0
     * differs from -0.0. geofenceId must not be null, or the call throws NullPointerException. Two
     * geofences with the same id but a different expiration are therefore unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SimpleGeofence that = (SimpleGeofence) o;

        if (type != that.type) return false;
        if (Double.compare(that.latitude, latitude) != 0) return false;
        if (Double.compare(that.longitude, longitude) != 0) return false;
        if (Double.compare(that.radius, radius) != 0) return false;
        if (expirationDate != that.expirationDate) return false;
        if (inPollRate != that.inPollRate) return false;
        if (outPollRate != that.outPollRate) return false;
        if (transitionTypes != that.transitionTypes) return false;
        if (initialTrigger != that.initialTrigger) return false;
        if (monitoredTransition != that.monitoredTransition) return false;
        if (trackTransition != that.trackTransition) return false;
        if (loiteringDelay != that.loiteringDelay) return false;
        if (responsivenessDelay != that.responsivenessDelay) return false;
        if (category != null ? !category.equals(that.category) : that.category != null) return false;
        if (!geofenceId.equals(that.geofenceId)) return false;
        return monitoredRetailIds.equals(that.monitoredRetailIds);

    }

    /**
     * Mirrors equals field by field with the usual 31 multiplier; doubles hash through their bit
     * pattern folded to an int, so objects that are equal always hash alike.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = type;
        result = 31 * result + (category != null ? category.hashCode() : 0);
        result = 31 * result + geofenceId.hashCode();
        temp = Double.doubleToLongBits(latitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(radius);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (int) (expirationDate ^ (expirationDate >>> 32));
        result = 31 * result + (int) (inPollRate ^ (inPollRate >>> 32));
        result = 31 * result + (int) (outPollRate ^ (outPollRate >>> 32));
        result = 31 * result + transitionTypes;
        result = 31 * result + initialTrigger;
        result = 31 * result + monitoredTransition;
        result = 31 * result + monitoredRetailIds.hashCode();
        result = 31 * result + (trackTransition ? 1 : 0);
        result = 31 * result + loiteringDelay;
        result = 31 * result + responsivenessDelay;
        return result;
    }

    /**
     * category, the retail ids and the URL are left out when null or empty, and geofenceId is
     * never printed.
     */
    @Override
    public String toString() {
        return "SimpleGeofence{" +
                "type=" + (type == 2 ? "Macro" : "Micro") +
                (category != null ? ", category='" + category + '\'' : "") +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", radius=" + radius +
                ", expirationDate=" + expirationDate +
                ", inPollRate=" + inPollRate +
                ", outPollRate=" + outPollRate +
                ", triggeringTransitionTypes=" + transitionTypes +
                ", initialTriggerTransitions=" + initialTrigger +
                ", monitoredTransitions=" + monitoredTransition +
                (!monitoredRetailIds.isEmpty() ? ", monitoredRetailIds=" + monitoredRetailIds : "") +
                ", trackTransition=" + trackTransition +
                (registerTransitionUrl != null ? ", registerTransitionUrl=" + registerTransitionUrl : "") +
                ", loiteringDelay=" + loiteringDelay +
                ", responsivenessDelay=" + responsivenessDelay +
                '}';
    }

    /**
     * The flags argument is ignored, and trackTransition travels as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(type);
        parcel.writeString(category);
        parcel.writeString(geofenceId);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeDouble(radius);
        parcel.writeLong(expirationDate);
        parcel.writeLong(inPollRate);
        parcel.writeLong(outPollRate);
        parcel.writeInt(transitionTypes);
        parcel.writeInt(monitoredTransition);
        parcel.writeInt(initialTrigger);
        parcel.writeInt(trackTransition ? 1 : 0);
        parcel.writeString(registerTransitionUrl);
        parcel.writeStringList(monitoredRetailIds);
        parcel.writeInt(loiteringDelay);
        parcel.writeInt(responsivenessDelay);
    }

    /**
     * Fields are boxed so an unset value stays null. build unboxes every numeric and boolean
     * field, so leaving any of them unset makes build throw NullPointerException. Only category,
     * geofenceId, registerTransitionUrl and retailIds may stay null, and a null geofenceId later
     * breaks equals and hashCode.
     */
    public static class Builder {
        public Integer type;
        public String category;
        public String geofenceId;
        public Double latitude;
        public Double longitude;
        public Double radius;
        public Long expirationDate;
        public Long inPollRate;
        public Long outPollRate;
        public Integer transitionTypes;
        public Integer initialTrigger;
        public Integer monitoredTransition;
        public List<String> retailIds;
        public Boolean trackTransition;
        public String registerTransitionUrl;
        public Integer loiteringDelay;
        public Integer responsivenessDelay;

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setExpirationDate(long expirationDate) {
            this.expirationDate = expirationDate;
            return this;
        }

        public Builder setCategory(String category) {
            this.category = category;
            return this;
        }

        public Builder setRetailIds(List<String> retailIds) {
            this.retailIds = retailIds;
            return this;
        }

        public Builder setTrackTransition(boolean trackTransition) {
            this.trackTransition = trackTransition;
            return this;
        }

        /**
         * Passes retailIds straight through; the constructor replaces a null list with an empty
         * one.
         */
        public SimpleGeofence build() {
            return new SimpleGeofence(
                    type,
                    category,
                    geofenceId,
                    latitude,
                    longitude,
                    radius,
                    expirationDate,
                    inPollRate,
                    outPollRate,
                    transitionTypes,
                    initialTrigger,
                    monitoredTransition,
                    trackTransition,
                    registerTransitionUrl,
                    retailIds,
                    loiteringDelay,
                    responsivenessDelay);
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setInPollRate(long inPollRate) {
            this.inPollRate = inPollRate;
            return this;
        }

        /**
         * Takes any string as the id; generateId can supply a random one.
         */
        public Builder setGeofenceId(String uuid) {
            this.geofenceId = uuid;
            return this;
        }

        public Builder setRadius(double radius) {
            this.radius = radius;
            return this;
        }

        public Builder setMonitoredTransition(int monitoredTransition) {
            this.monitoredTransition = monitoredTransition;
            return this;
        }

        public Builder setOutPollRate(long outPollRate) {
            this.outPollRate = outPollRate;
            return this;
        }

        public Builder setRegisterTransitionUrl(String registerTransitionUrl) {
            this.registerTransitionUrl = registerTransitionUrl;
            return this;
        }

        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelay) {
            this.loiteringDelay = loiteringDelay;
            return this;
        }

        public Builder setResponsivenessDelay(int responsivenessDelay) {
            this.responsivenessDelay = responsivenessDelay;
            return this;
        }
    }
}
