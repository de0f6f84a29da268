package com.nornera.android.private_;

import android.location.Location;
import android.support.annotation.Nullable;

import com.nornera.android.models.SerializableAddress;

/**
 * A simple address cache that holds a single address, returned only
 * for points less than 10 meters away from where it was stored.
 */
public final class AddressCache
{
    // Attributes
    private double latitude;
    private double longitude;
    private SerializableAddress cachedAddress;

    /**
     * A single entry, replaced by each cacheAddress call.
     */
    @Nullable
    public synchronized SerializableAddress getAddressNear(double lat, double lon)
    {
        SerializableAddress address = null;
        if (cachedAddress != null)
        {
            float[] dist = new float[3];
            Location.distanceBetween(lat, lon, latitude, longitude, dist);
            // dist[0] is the distance in meters, so only points strictly closer than 10 m get the
            // cached address.
            if (dist[0] < 10)
            {
                address = cachedAddress;
            }
        }
        return address;
    }

    public synchronized void cacheAddress(SerializableAddress serializableAddress, double lat, double lon)
    {
        this.cachedAddress = serializableAddress;
        this.latitude = lat;
        this.longitude = lon;
    }
}
