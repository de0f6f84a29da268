/*
 * Holds one stay in a geofence: when it began, when it was last polled and whether the dwell event
 * already fired. GeofenceVisits maps each geofence to one of these, and GeofenceDatabase stores
 * one per geofence id.
 */
package com.nornera.android.ads.geofencing;

/*package*/ class GeofenceVisit {
    public long visitTimestamp;
    public long lastPollingDate;
    public boolean triggeredDwell;

    GeofenceVisit(long visitTimestamp, long lastPollingDate, boolean triggeredDwell) {
        this.visitTimestamp = visitTimestamp;
        this.lastPollingDate = lastPollingDate;
        this.triggeredDwell = triggeredDwell;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeofenceVisit that = (GeofenceVisit) o;

        if (lastPollingDate != that.lastPollingDate) return false;
        if (visitTimestamp != that.visitTimestamp) return false;
        return triggeredDwell == that.triggeredDwell;
    }

    @Override
    public int hashCode() {
        // Folds each long into an int by XOR of its two halves, so 0x100000002 becomes 1 ^ 2 = 3,
        // then combines the three fields with 31, matching what equals compares.
        int result = (int) (lastPollingDate ^ (lastPollingDate >>> 32));
        result = 31 * result + (int) (visitTimestamp ^ (visitTimestamp >>> 32));
        result = 31 * result + (triggeredDwell ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "GeofenceVisit{" +
                "lastPollingDate=" + lastPollingDate +
                ", visitTimestamp=" + visitTimestamp +
                ", triggeredDwell=" + triggeredDwell +
                '}';
    }
}
