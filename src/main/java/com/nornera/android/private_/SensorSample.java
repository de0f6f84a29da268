/*
 * Mutable holder for one sensor reading: the sensor type, a timestamp in seconds as set by
 * SensorCollector, and up to three axis values. Instances come from SensorSamplePool through
 * obtain and go back through recycle. obtain does not reset fields, so any field read should have
 * been set for the current reading.
 */
package com.nornera.android.private_;

/**
 * A class for storing the raw samples collected by the SensorCollector.
 */
public class SensorSample
{
    private float x;
    private float y;
    private float z;
    private double timestamp;
    private int sensorType;

    SensorSample()
    {
    }

    public static SensorSample obtain()
    {
        return SensorSamplePool.getPool().acquire();
    }

    public void setTimestamp(double timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setX(float x)
    {
        this.x = x;
    }

    public void setSensorType(int sensorType) {
        this.sensorType = sensorType;
    }

    public void recycle()
    {
        SensorSamplePool.getPool().release(this);
    }

    public void setY(float y)
    {
        this.y = y;
    }

    /**
     * Copies the three axes into a Vector3 taken from its own obtain method.
     */
    public Vector3 toVector3()
    {
        return Vector3.obtain(x, y, z);
    }

    public void setZ(float z)
    {
        this.z = z;
    }

    public float getX()
    {
        return x;
    }

    public float getY()
    {
        return y;
    }

    public float getZ()
    {
        return z;
    }

    public double getTimestamp()
    {
        return timestamp;
    }

    public int getSensorType()
    {
        return sensorType;
    }
}
