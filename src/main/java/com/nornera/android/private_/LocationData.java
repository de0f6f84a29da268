/*
 * A mutable position that callers copy and move in place: the copy constructor clones all five
 * fields, translate and transform shift x and y, and distanceTo measures the plane distance
 * between two positions.
 */
package com.nornera.android.private_;

/**
 * An indoor position in map units: x, y, floor and their precisions. The particle filter calls
 * the precision its spread and the floor precision its angle.
 */
public class LocationData
{
    private float x;
    private float y;
    private int floor;
    private double precision;
    private Double floorPrecision;

    public LocationData(float x, float y, int floor, double precision, Double floorPrecision)
    {
        this.x = x;
        this.y = y;
        this.floor = floor;
        this.precision = precision;
        this.floorPrecision = floorPrecision;
    }

    public LocationData(float x, float y, int floor)
    {
        // Precision and floor precision default to 0, not null, so getFloorPrecision and getAngle
        // both give 0.
        this(x, y, floor, 0, 0d);
    }

    public LocationData(LocationData other)
    {
        this(other.x, other.y, other.floor, other.precision, other.floorPrecision);
    }

    public float getX()
    {
        return x;
    }

    public float getY()
    {
        return y;
    }

    public void setX(float x)
    {
        this.x = x;
    }

    public void setY(float y)
    {
        this.y = y;
    }

    public int getFloor()
    {
        return floor;
    }

    public void setFloor(int floor)
    {
        this.floor = floor;
    }

    public Double getPrecision()
    {
        return precision;
    }

    public void setPrecision(double precision)
    {
        this.precision = precision;
    }

    public Double getFloorPrecision()
    {
        return floorPrecision;
    }

    public void setFloorPrecision(Double floorPrecision)
    {
        this.floorPrecision = floorPrecision;
    }

    public double getSpread()
    {
        return precision;
    }

    public double getAngle()
    {
        // A null floor precision, possible through the full constructor or the setter, reads as an
        // angle of 0.
        return floorPrecision != null ? floorPrecision : 0;
    }

    public double distanceTo(LocationData other)
    {
        // Floors are not compared: points (0,0) and (3,4) on different floors are 5 apart.
        return Math.hypot(x - other.x, y - other.y);
    }

    public void translate(Vector2D offset)
    {
        x += offset.getX();
        y += offset.getY();
    }

    /**
     * Moves this position by the motion.
     *
     * @return this position
     */
    public LocationData transform(Motion motion)
    {
        // Mutates this object rather than a copy, so a caller keeping the old position copies it
        // first.
        translate(motion.getOffset());
        return this;
    }
}
