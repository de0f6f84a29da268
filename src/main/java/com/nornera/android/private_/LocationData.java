package com.nornera.android.private_;

/**
 * An indoor position in map units: x, y, floor and their precisions.
 */
public class LocationData
{
    private float x;
    private float y;
    private int floor;
    private Double precision;
    private Double floorPrecision;

    public LocationData(float x, float y, int floor, Double precision, Double floorPrecision)
    {
        this.x = x;
        this.y = y;
        this.floor = floor;
        this.precision = precision;
        this.floorPrecision = floorPrecision;
    }

    public float getX()
    {
        return x;
    }

    public float getY()
    {
        return y;
    }

    public int getFloor()
    {
        return floor;
    }

    public Double getPrecision()
    {
        return precision;
    }

    public Double getFloorPrecision()
    {
        return floorPrecision;
    }
}
