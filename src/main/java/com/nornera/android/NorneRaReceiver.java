package com.nornera.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nornera.android.ads.geofencing.GeofenceManager;

/**
 * Receives the SDK's alarms and geofence broadcasts: the Play Services geofence transitions and
 * the macro-expiry, sleep and poll alarms of GeofenceAlarms, which it hands to GeofenceManager.
 */
public class NorneRaReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Every intent is passed on as it came; the receiver filters nothing by action.
        GeofenceManager.getInstance(context).onReceive(intent);
    }
}
