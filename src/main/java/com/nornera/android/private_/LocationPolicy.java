package com.nornera.android.private_;

import android.Manifest;
import android.content.Context;
import android.os.SystemClock;

/**
 * When the platform's location providers may be asked for a fix.
 */
public final class LocationPolicy
{
    /**
     * The elapsedRealtime of the last granted request; 0 means no request has been granted yet.
     */
    private static long lastRequest;

    private LocationPolicy()
    {
    }

    public static boolean hasLocationPermission(Context context)
    {
        // Any one of the three conditions is enough; coarse permission alone suffices.
        return ManifestValidator.isLocationPermissionExempt()
                || ManifestValidator.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || ManifestValidator.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * True at most once per coarse location interval, and only with a location permission.
     */
    public static synchronized boolean shouldRequestLocation(Context context)
    {
        // The first request passes without an interval check.
        boolean should = hasLocationPermission(context) && (lastRequest == 0
                || TimeUtils.hasElapsed(lastRequest, ConfigManager.getLocationConfig(context).getCoarseLocationRequestInterval()));
        if (should)
        {
            // Stamped only when granted, so refused calls do not push back the next one.
            // elapsedRealtime ignores wall-clock changes.
            lastRequest = SystemClock.elapsedRealtime();
        }
        return should;
    }
}
