package com.nornera.android.private_;

/**
 * Hears the steps of the motion sensor, on the sensor's thread.
 */
public interface SensorDataListener
{
    /**
     * Called on the sensor's thread, so UI work must be posted to the main thread.
     */
    void onSensorData(MotionUpdate motionUpdate);
}
