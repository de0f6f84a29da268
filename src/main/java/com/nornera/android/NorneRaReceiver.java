package com.nornera.android;

import android.content.BroadcastReceiver;

/**
 * Receives the SDK's alarms and geofence broadcasts.
 */
public abstract class NorneRaReceiver extends BroadcastReceiver
{
}
