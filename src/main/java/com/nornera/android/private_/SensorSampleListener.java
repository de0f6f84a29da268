package com.nornera.android.private_;

/**
 * A class for receiving sensor data events from the device
 */
public interface SensorSampleListener extends Thread.UncaughtExceptionHandler
{
    /**
     * Called on the collector's worker thread for every accepted sensor event.
     */
    void onSensorSample(SensorSample sampleEvent);
}
