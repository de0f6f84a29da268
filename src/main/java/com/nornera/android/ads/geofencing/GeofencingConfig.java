/*
 * Stores geofencing settings in a private SharedPreferences file: the sleep time, defaulting to
 * one hour, the time at which a restart alarm becomes due, and the last seen fine-location
 * permission state. syncLocationPermission compares the current permission with the stored one and
 * writes the new state only when it changed.
 */
package com.nornera.android.ads.geofencing;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

import com.nornera.android.private_.ManifestValidator;

public class GeofencingConfig
{

    private static final String KEY_SLEEP_TIME = "sleep_time";
    private static final long DEFAULT_SLEEP_TIME = 60 * 60 * 1000L;// 1 Hour

    private static final String KEY_RESTARTING_ALARM_DATE = "restarting_alarm_timestamp";

    // Internal Key State
    private static final String KEY_LOCATION_PERMISSION_STATE = "location_permission";

    static long getSleepTime(Context context)
    {
        return getPreferences(context).getLong(KEY_SLEEP_TIME, DEFAULT_SLEEP_TIME);
    }

    static void setSleepTime(Context context, long sleepTime)
    {
        // apply writes in the background, but later reads through the same preferences see the new
        // value.
        getPreferences(context).edit().putLong(KEY_SLEEP_TIME, sleepTime).apply();
    }

    /**
     * timestamp of when is (or possibly already when) the Alarm will be set to restart Geofencing
     * functionalities in order to obtain new data regardless of app being started
     *
     * @param restartDate
     */
    public static void setRestartingAlarmTimestamp(Context context, long restartDate)
    {
        getPreferences(context).edit().putLong(KEY_RESTARTING_ALARM_DATE, restartDate).apply();
    }

    /**
     * Handles any changes on location permission
     */
    public static boolean syncLocationPermission(Context context)
    {
        boolean granted = ManifestValidator.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        // The stored state defaults to false, so the first call with the permission granted
        // reports a change.
        boolean changed = granted != getPreferences(context).getBoolean(KEY_LOCATION_PERMISSION_STATE, false);
        if (changed)
        {
            getPreferences(context).edit().putBoolean(KEY_LOCATION_PERMISSION_STATE, granted).apply();
        }
        return changed;
    }

    public static boolean isRestartAlarmDue(Context context)
    {
        long now = System.currentTimeMillis();
        long restartAlarmAt = getPreferences(context).getLong(KEY_RESTARTING_ALARM_DATE, 0L);
        // Without a stored timestamp the default 0 makes the restart due at once; an equal time
        // also counts as due.
        return now >= restartAlarmAt;
    }

    private static SharedPreferences getPreferences(Context context)
    {
        return context.getSharedPreferences("com.nornera.android.ads.geofencing.GeofencingConfig", Context.MODE_PRIVATE);
    }
}
