package com.nornera.android.private_;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import com.nornera.android.location.LocationServiceClient;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.models.LocationData;
import com.nornera.android.models.LocationFix;
import com.nornera.android.models.LocationResult;
import com.nornera.android.models.ObjectRegistry;
import com.nornera.android.models.SerializableAddress;
import com.nornera.android.resources.exception.NorneRaException;
import com.nornera.android.resources.exception.NotFoundException;

/**
 * Responsible for resolving known {@link LocationData} into the final {@link LocationResult} pushed to the end-user.
 */
public class LocationResolveTask
{

    private static final String TAG = LogTagUtils.getTag(LocationResolveTask.class);

    /**
     * Application context used for the resolution requests.
     */
    private final Context context;

    /**
     * Information with already-fetched data and instruction to a proper location update.
     */
    private final LocationData data;

    /**
     * Objects to insert into the resulting location data.
     */
    private final ObjectRegistry registry;

    /**
     * Destination of the resolved location information by this task.
     */
    private final LocationResultListener listener;

    public LocationResolveTask(Context context, LocationData data, ObjectRegistry registry, LocationResultListener listener)
    {
        this.context = context;
        this.data = data;
        this.registry = registry;
        this.listener = listener;
    }

    /**
     * Records the round-trip time of the lookup and marks the entry active only when an address
     * came back.
     */
    @Nullable
    private SerializableAddress reverseGeocode(double lat, double lng, LocationFix geocodeEntry)
    {
        // Measures geocoding response time
        long startTime = System.currentTimeMillis();

        SerializableAddress address = LocationServiceClient.reverseGeocode(context, lat, lng);

        geocodeEntry.setTimestamp(System.currentTimeMillis() - startTime);
        geocodeEntry.setActive(address != null);

        return address;
    }

    /**
     * Checks whether the result has coordinates but no address.
     */
    private boolean needsAddress(LocationResult data)
    {
        // An empty address counts as missing.
        return data.getLatitude() != null && data.getLongitude() != null && (data.getAddress() == null || data.getAddress().isEmpty());
    }

    /**
     * Runs the location resolution algorithm and assembles location information entries according to processed data.
     */
    public void run()
    {
        LocationFix fix = new LocationFix(LocationFix.Provider.UBEE_LOCATION);
        LocationFix geocode = new LocationFix(LocationFix.Provider.GEOCODE);
        LocationFix network = new LocationFix(LocationFix.Provider.NETWORK);

        LocationData sent = data;
        ObjectRegistry objects = registry;

        // Saved before any address is added so the second geocode runs only when the input had no
        // coordinates.
        boolean hasLocation = sent.hasGeoLocation();

        // If geolocation was provided reverse-geocode the address beforehand
        if (sent.hasGeoLocation())
        {
            SerializableAddress address = reverseGeocode(sent.getLatitude(), sent.getLongitude(), geocode);
            if (address != null)
            {
                sent.setAddress(address);
            }
        }

        long startTime = SystemClock.elapsedRealtime();
        LocationResult result;

        try
        {
            network.setActive(true);
            fix.setEnabled(true);

            result = LocationServiceClient.resolveLocation(context, sent);

            // Reached only when the resolve call did not throw.
            fix.setActive(true);

            // If the result has coordinates but no address, geocode them
            if (!hasLocation && !geocode.isActive() && needsAddress(result))
            {
                SerializableAddress address = reverseGeocode(result.getLatitude(), result.getLongitude(), geocode);
                if (address != null)
                {
                    sent.setAddress(address);
                    result.setAddress(address);
                }
            }
        } catch (NorneRaException e)
        {
            if (e instanceof NotFoundException)
            {
                listener.uncaughtException(Thread.currentThread(), e);
                // Not-found cases go to the error handler, and neither result nor entries are
                // delivered.
                return;
            }
            if (e instanceof UnauthorizedException)
            {
                fix.setEnabled(false);
            }
            if (e instanceof NetworkUnavailableException)
            {
                network.setActive(false);
            }

            // For other failures a fallback result is built from the input's own coordinates and
            // address.
            result = new LocationResult();

            // Fill in the result's address and coordinate parts
            if (sent.hasGeoLocation())
            {
                result.setFromLocation(sent.getGeoLocation());
                if (sent.getAddress() != null)
                {
                    result.setAddress(sent.getAddress());
                }
            }
        } finally
        {
            fix.setLastFixTime(System.currentTimeMillis());
            // The duration measures resolution only, not the earlier geocode.
            fix.setTimestamp(SystemClock.elapsedRealtime() - startTime);
        }

        objects.putEntry(geocode);
        objects.putEntry(fix);
        objects.putEntry(network);

        listener.onLocationReady(result, sent, objects);
    }

}
