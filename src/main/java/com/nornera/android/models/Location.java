package com.nornera.android.models;

import android.graphics.PointF;

import com.nornera.android.models.exceptions.InvalidMappingException;
import com.nornera.android.models.util.JsonMapper;
import com.nornera.android.models.util.JsonModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Represents a location, with indoor coordinates, floor, retail and GPS position
 */
public class Location extends JsonModel {

    private static final long serialVersionUID = -552705204095270197L;

    // Coordinates
    @JsonField(key = "x")
    private Float x;
    @JsonField(key = "y")
    private Float y;

    // Floor
    @JsonField(key = "z")
    private Integer floor;

    // Angle
    @JsonField(key = "ang")
    private Float angle;

    // Precision
    @JsonField(key = "precision")
    private Double precision;

    // Retail ID
    @JsonField(key = "retail_id")
    private String retailId;

    // GPS location
    @JsonField(key = "lat")
    private Double latitude;
    @JsonField(key = "lng")
    private Double longitude;

    // Address information
    @JsonField(key = "address")
    private SerializableAddress address;

    /**
     * Default constructor for instantiating an empty Location.
     */
    public Location()
    {
        super();
    }

    /**
     * Instantiates a location with the given data
     * 
     * @param x
     * @param y
     * @param floor
     * @param angle
     * @param precision
     * @param retailId
     * @param latitude
     * @param longitude
     * @param address
     */
    public Location(Float x, Float y, Integer floor, Float angle, Double precision,
            String retailId, Double latitude, Double longitude, SerializableAddress address)
    {
        super();
        this.x = x;
        this.y = y;
        this.floor = floor;
        this.angle = angle;
        this.precision = precision;
        this.retailId = retailId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    /**
     * <p>
     * The inverse mapping of {@link #parseListToJSON(List)}, Useful to parse JSONArrays
     * representing locations.
     * <p>
     * The {@link Location} only parses it's known mappings
     * 
     * @param jsonObject
     *            A JSONObject or one of its subclasses with a JSONArray containing a list of
     *            {@link Location}s
     * @return A new {@link List} with the parsed Locations
     * @throws InvalidMappingException
     *             if an error occurs while parsing
     * @see {@link #parseListToJSON(List)}
     */
    public static List<Location> parseListFromJSON(JSONObject jsonObject)
            throws InvalidMappingException
    {
        // The list is read from the "locations" array, the same key parseListToJSON writes.
        return JsonMapper.parseArrayFieldInto(
                jsonObject, Location.class, "locations", new ArrayList<Location>());
    }

    /**
     * <p>
     * Parses a list as JSON.
     * 
     * @param locations
     *            A {@link List} of {@link Location} to be parsed
     * @return A {@link JSONObject} in the format
     * 
     *         <pre>
     * {
     *      "locations": [location, location]
     * }
     *         </pre>
     * 
     * @throws InvalidMappingException
     *             if an error occurs while parsing the locations into JSON
     */
    public static JSONObject parseListToJSON(List<Location> locations)
            throws InvalidMappingException
    {
        // This writes {"locations": [...]}, which parseListFromJSON reads back.
        return JsonMapper.toJSONArrayField(locations, "locations");
    }

    /**
     * Calculates the distance between this location and the one passed as reference.
     * 
     * @param reference
     *            The {@link Location} to use as reference
     * @return The distance between this location and the reference
     */
    public double distanceTo(Location reference)
    {
        // The distance is Euclidean and uses only x and y. Floor, latitude and longitude are
        // ignored. For example, (0,0) to (3,4) gives 5. If any x or y on either side is null,
        // auto-unboxing throws a NullPointerException.
        return Math.sqrt((reference.x - x) * (reference.x - x) + (reference.y - y) * (reference.y - y));
    }

    /**
     * Gets the address information for this location.
     * 
     * @return The {@link SerializableAddress} that represents this location address
     */
    public SerializableAddress getAddress()
    {
        return this.address;
    }

    /**
     * @return The angle of this location
     */
    public Float getAngle()
    {
        return angle;
    }

    /**
     * @return The floor number
     */
    public Integer getFloor()
    {
        return floor;
    }

    /**
     * @return The latitude
     */
    public Double getLatitude()
    {
        return latitude;
    }

    /**
     * @return The longitude
     */
    public Double getLongitude()
    {
        return longitude;
    }

    /**
     * @return This location representation as a {@link PointF}
     */
    public PointF getPoint()
    {
        // Unboxing x and y here throws a NullPointerException if either one was never set.
        return new PointF(x, y);
    }

    /**
     * @return The Precision of this location
     */
    public Double getPrecision()
    {
        return precision;
    }

    /**
     * @return The ID of the retail where this location is placed
     */
    public String getRetailId()
    {
        return retailId;
    }

    /**
     * Gets the X coordinate for the location.
     * 
     * @return Returns the X coordinate.
     */
    public Float getX()
    {
        return x;
    }

    /**
     * Gets the Y coordinate for the location.
     * 
     * @return Returns the Y coordinate.
     */
    public Float getY()
    {
        return y;
    }

}
