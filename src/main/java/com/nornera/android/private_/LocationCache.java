package com.nornera.android.private_;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.nornera.android.log.LogTagUtils;
import com.nornera.android.models.LocationResult;
import com.nornera.android.models.exceptions.InvalidMappingException;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for saving and retrieving the current {@link LocationResult} and updating the current location coordinates
 * when an update is obtained.
 */
public final class LocationCache
{
    // Constants
    static final String TAG = LogTagUtils.getTag(LocationCache.class);

    /**
     * Interval after which an update is accepted even without significant changes.
     */
    private static final long THROTTLE_INTERVAL = TimeUnit.SECONDS.toMillis(15);

    // Singleton instance
    private static LocationCache instance;

    // Attributes
    private LocationResult current;
    /**
     * The last update passed to saveLocation, whether it was stored or not. The throttle compares
     * against it.
     */
    private LocationResult previous;
    private Throttle throttle;
    private final Context context;

    /**
     * Initialize a new LocationCache instance with a valid Context instance.
     */
    private LocationCache(Context context)
    {
        // Keeps the application context, since this singleton lives as long as the process.
        this.context = context.getApplicationContext();
        this.throttle = new Throttle(THROTTLE_INTERVAL);

        // Attempt to load a cached location
        // from the preferences
        loadCachedLocation();
    }

    /**
     * Retrieve a {@link LocationResult} that represents the last known location.
     *
     * @param context The environment {@link Context}.
     */
    public static LocationResult getCachedLocation(Context context)
    {
        return getInstance(context).current;
    }

    /**
     * Load the cached location from the preferences, or start with an empty one.
     */
    private void loadCachedLocation()
    {
        // Runs once. A missing or unreadable stored value gives an empty LocationResult, so
        // current is not null after construction.
        if (current == null)
        {
            String encodedValue = getPreferences(context).getString("in.ubee.LOCATION_RESULT_KEY", null);
            LocationResult cachedResult = null;
            if (encodedValue != null)
            {
                try
                {
                    cachedResult = new LocationResult(new JSONObject(encodedValue));
                }
                catch (InvalidMappingException e)
                {
                    // Forget about a failed mapping
                }
                catch (JSONException e)
                {
                    // Forget about a failed mapping
                }
            }

            if (cachedResult == null)
            {
                cachedResult = new LocationResult();
            }
            current = cachedResult;
            // At first, updates are compared against the loaded location.
            previous = current;
        }
    }

    /**
     * Merges a significant update into the current location details and stores the result.
     */
    public static void saveLocation(Context context, LocationResult result)
    {
        if (result != null)
        {
            LocationCache locationCache = getInstance(context);

            // Check the received update was indeed significant
            if (locationCache.throttle.tryUpdate(result, locationCache.previous))
            {
                // Current is copied first and the update second, so the update's coordinates and
                // basic fields win over the cached ones.
                LocationResult aggregate = new LocationResult();
                if (locationCache.current == null)
                {
                    aggregate = result;
                }
                else
                {
                    // Fill in missing data by attempting to
                    // merge this update with the current cache.
                    // Same latitude and longitude fields
                    if (locationCache.current.hasCoordinates())
                    {
                        // Each part is copied only when its source has it, so a partial update
                        // keeps the cached parts it lacks.
                        locationCache.current.copyLocationTo(aggregate);
                    }

                    if (locationCache.current.isComplete())
                    {
                        locationCache.current.copyBasicTo(aggregate);
                    }

                    if (result.hasCoordinates())
                    {
                        result.copyLocationTo(aggregate);
                    }

                    if (result.isComplete())
                    {
                        result.copyBasicTo(aggregate);
                    }

                    // Current will contain the aggregate update
                    locationCache.current = aggregate;
                }

                // Store the latest result
                if (aggregate.hasData())
                {
                    getPreferences(locationCache.context).edit().putString(
                            "in.ubee.LOCATION_RESULT_KEY",
                            aggregate.parseToJSON().toString()
                    ).apply();
                }
            }
            // This runs even when the update was throttled, so the next one is compared with the
            // latest update rather than the last stored one.
            locationCache.previous = result;
        }
    }

    /**
     * Retrieve the LocationCache instance, creating it on first use.
     *
     * @return the LocationCache instance.
     */
    private static synchronized LocationCache getInstance(Context context)
    {
        // The context from the first call creates the instance. Later contexts are ignored.
        if (LocationCache.instance == null)
        {
            LocationCache.instance = new LocationCache(context);
        }
        return LocationCache.instance;
    }

    /**
     * Retrieve the shared preferences holding the most recent location information.
     */
    private static SharedPreferences getPreferences(Context context)
    {
        // Loading and saving must use the same preferences name and key.
        return context.getSharedPreferences("in.ubee.LocationCacheManager", Context.MODE_PRIVATE);
    }

    /**
     * Decides whether an incoming location update should be stored.
     */
    static class Throttle
    {
        // Variables
        private long lastUpdate;
        private final long minInterval;

        public Throttle(long minUpdateInterval)
        {
            minInterval = minUpdateInterval;
        }

        /**
         * Attempt to perform an update if the data is significantly distinguishable
         * or the minimum interval has elapsed.
         */
        public boolean tryUpdate(LocationResult newLocation, LocationResult oldLocation)
        {
            boolean updated = false;
            if (isSignificantChange(newLocation, oldLocation))
            {
                lastUpdate = SystemClock.elapsedRealtime();
                updated = true;
            }
            return updated;
        }

        /**
         * A utility method that checks if an incoming update should be
         * stored as a valid update based on:
         * <ul>
         * <li>The data to be updated may have a more accurate form of the stored data.</li>
         * <li>A given threshold interval has passed since the last stored update.</li>
         * </ul>
         * <p/>
         *
         * @param newLocation The incoming {@link LocationResult} update.
         * @param oldLocation The stored {@link LocationResult} update to be compared against.
         * @return true if the received update should be used for updating the given location, false otherwise.
         */
        public boolean isSignificantChange(LocationResult newLocation, LocationResult oldLocation)
        {
            // A null old location always counts as significant. New coordinates only count when
            // they differ in latitude or longitude, or when none were stored before.
            return oldLocation == null
                    || (newLocation.hasCoordinates() // Basic cases: always update coordinates if not set.
                        && (!oldLocation.hasCoordinates()
                            || !newLocation.getLatitude().equals(oldLocation.getLatitude())
                            || !newLocation.getLongitude().equals(oldLocation.getLongitude())))

                    // New basic address information should be considered significant
                    || (newLocation.isComplete() && !oldLocation.isComplete())

                    // A retail id is considered more relevant data
                    // than the previous locations.
                    || (newLocation.hasRetailId() && !oldLocation.hasRetailId())

                    // Otherwise accept an update once the minimum
                    // interval has passed since the last one.
                    || TimeUtils.hasElapsed(lastUpdate, minInterval);
        }
    }
}
