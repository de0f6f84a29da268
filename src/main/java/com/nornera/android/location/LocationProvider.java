/*
 * Reads positions from the Android LocationManager. getLastLocation picks the newest cached fix
 * among the enabled providers. requestLocation asks the best enabled coarse provider for one fresh
 * fix and hands it to a LocationCallback on the main thread. Both methods first check
 * LocationPolicy.hasLocationPermission and skip the platform entirely when it fails.
 */
package com.nornera.android.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.nornera.android.private_.LocationCallback;
import com.nornera.android.private_.LocationPolicy;

/**
 * The platform's location providers: the newest known fix, or one new fix on request.
 */
public class LocationProvider
{
    private final Context context;
    /**
     * Fetched once, in the constructor, from the context's location service.
     */
    private final LocationManager locationManager;

    public LocationProvider(Context context)
    {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation()
    {
        Location last = null;
        if (LocationPolicy.hasLocationPermission(context))
        {
            // Only enabled providers are asked, and one without a cached fix gives null and is
            // skipped. When two fixes have the same time, the one from the provider seen first is
            // kept. Without permission or any fix, null is returned.
            for (String provider : locationManager.getProviders(true))
            {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime()))
                {
                    last = location;
                }
            }
        }
        return last;
    }

    /**
     * Without a permission or an enabled provider nothing is asked, and the callback is not called.
     */
    public void requestLocation(final LocationCallback callback)
    {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        // The criterion asks only for coarse accuracy, and true limits the choice to enabled
        // providers, so a null here also means none qualifies.
        String provider = LocationPolicy.hasLocationPermission(context) ? locationManager.getBestProvider(criteria, true) : null;
        if (provider != null)
        {
            // Only one update is requested, delivered on the main looper, and only
            // onLocationChanged acts on it.
            locationManager.requestSingleUpdate(provider, new LocationListener()
            {
                @Override
                public void onLocationChanged(Location location)
                {
                    callback.onLocation(location, location.getTime());
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras)
                {
                }

                @Override
                public void onProviderEnabled(String provider)
                {
                }

                @Override
                public void onProviderDisabled(String provider)
                {
                }
            }, Looper.getMainLooper());
        }
    }
}
