/*
 * Receives each resolved location along with the data that was sent and its registry entries; a
 * not-found resolution is reported through uncaughtException instead.
 */
package com.nornera.android.private_;

import com.nornera.android.models.LocationData;
import com.nornera.android.models.LocationResult;
import com.nornera.android.models.ObjectRegistry;

public interface LocationResultListener extends Thread.UncaughtExceptionHandler
{
    void onLocationReady(LocationResult locationResult, LocationData locationData, ObjectRegistry registry);
}
