package com.nornera.android.private_;

import android.content.Context;

import com.nornera.android.location.LocationServiceClient;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.models.PermissionConstants;
import com.nornera.android.models.LocationResult;
import com.nornera.android.models.RetailMap;
import com.nornera.android.resources.exception.NorneRaException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for encapsulating map data, resulting in methods like {@link #transform(Vector2D)} that are directly related to the map
 * itself.
 */
public class MapConfig implements PermissionConstants.Permission
{

    private static final String TAG = LogTagUtils.getTag(MapConfig.class);

    private final Context context;
    private Double mapScale;
    private Double rotation;
    private String retailId;
    private List<RetailMap> retailMaps;
    private Double latitude;
    private Double longitude;
    private int csLevel;

    public MapConfig(final Context context)
    {
        this.context = context;
    }

    /**
     * Verifies if the retail was changed and its map information should be loaded at this time.
     */
    private boolean isRetailChanged(LocationResult location)
    {
        // The reference check shortcuts identical or both-null ids; otherwise the strings are
        // compared by value.
        return ((getRetailId() != location.getRetailId()) && (getRetailId() == null || !getRetailId().equals(location.getRetailId())));
    }

    /**
     * Performs a floor change fetching map metadata according to the given floor code.
     *
     * @param retailId retail id of the floor to load
     */
    private void loadMapData(String retailId) throws NorneRaException
    {
        // Clearing first makes isReady false during the fetch, so tracking stops until the new
        // data is complete.
        reset(); // stop any position update calls from going through
        if (retailId != null)
        {
            setRetailId(retailId);
            try
            {
                // A failed fetch leaves the retail id set but the map not ready, so the same retail
                // is not fetched again.
                JSONObject config = LocationServiceClient.fetchMapConfig(context, retailId);
                parse(config, retailId);
                loadMapMetadata(retailId);
            } catch (NorneRaException ignored)
            {
                // Ignore exception, map data will remain uninitialized until next floor event
            }
        }
    }

    /**
     * Loads the retail maps of the given floor.
     */
    private void loadMapMetadata(String retailId)
    {
        try
        {
            setRetailMaps(LocationServiceClient.fetchRetailMaps(context, retailId));
        } catch (NorneRaException ignored)
        {
            // Retail maps remain unset
        }
    }

    /**
     * Converts a motion coordinate into this map's coordinates.
     *
     * @param aligned motion coordinate to transform into this map's motion model
     * @return coordinate mapped into this map's coordinates according to transformation information
     */
    public Vector2D transform(Vector2D aligned)
    {
        Vector2D reported = new Vector2D(aligned.getX(), aligned.getY());
        reported.rotate(getRotation());
        // Map y grows the opposite way to motion y; the vector is rotated first, flipped second
        // and scaled last.
        reported.setY(-reported.getY()); // Flip the y axis
        reported.multiply(getScale());

        return reported;
    }

    /**
     * Scales the a-b motion offset (in meters) according to the current map scale.
     * IL motion is interpreted as meters so whenever reporting an a-b variation this method must be called.
     *
     * @return A new floating-point value that is {@code scale} times the provided value.
     */
    public double scale(double offset)
    {
        // Throws on unboxing when no scale is loaded; callers check isReady first.
        return mapScale * offset;
    }

    /**
     * Resets map initialization variables.
     */
    public void reset()
    {
        mapScale = null;
        rotation = null;
        retailId = null;
        retailMaps = null;
        latitude = null;
        longitude = null;
    }

    /**
     * Indicate that a new location was fetched.
     */
    public void onLocationChanged(LocationResult location)
    {
        try
        {
            // Check if we have entered or exited a map
            if (isRetailChanged(location))
            {
                loadMapData(location.getRetailId());
            }
        } catch (NorneRaException ignored)
        {
            // Map data remains unchanged
        }
    }

    public void setLatitude(Double latitude)
    {
        this.latitude = latitude;
    }

    public void setRetailId(String retailId)
    {
        this.retailId = retailId;
    }

    public void setRetailMaps(List<RetailMap> retailMaps)
    {
        this.retailMaps = retailMaps;
    }

    /**
     * Assigns retailer map information and JSON calibration content from platform responses.
     *
     * @param mapConfig JSON content describing the map geometry and calibration parameters.
     * @param retailId  Map identifier responsible for the fetched map configuration
     */
    public void parse(JSONObject mapConfig, String retailId)
    {
        try
        {
            // A parse clears the retail maps, so loadMapMetadata must run after it for the map to
            // become ready.
            reset();
            setRetailId(retailId);

            // Parse local configuration
            if (mapConfig != null)
            {
                if (mapConfig.has("map_scale"))
                {
                    mapScale = mapConfig.getDouble("map_scale");
                }
                if (mapConfig.has("rotation"))
                {
                    // Stored in radians because transform rotates with this value directly.
                    this.rotation = Math.toRadians(mapConfig.getDouble("rotation"));
                }
                if (mapConfig.has("cs_level"))
                {
                    // csLevel is not cleared by reset and keeps the last parsed value.
                    this.csLevel = mapConfig.getInt("cs_level");
                }
                if (mapConfig.has("lat"))
                {
                    setLatitude(mapConfig.getDouble("lat"));
                }
                if (mapConfig.has("lng"))
                {
                    setLongitude(mapConfig.getDouble("lng"));
                }
            }
        } catch (JSONException ignored)
        {
            // Ignore exception, map data will remain uninitialized until next floor event
        }
    }

    public double getScale()
    {
        // Falls back to 1 so transform still works before a scale is loaded.
        return mapScale != null ? mapScale : 1.0d;
    }

    public void setLongitude(Double longitude)
    {
        this.longitude = longitude;
    }

    public boolean isAboveLevel()
    {
        return csLevel >= REQUIRED_LEVEL.intValue();
    }

    public double getRotation()
    {
        return rotation != null ? rotation : 0d;
    }

    public boolean isReady()
    {
        // Latitude, longitude and csLevel are optional for readiness.
        return (rotation != null) && (mapScale != null) && (retailMaps != null);
    }

    public String getRetailId()
    {
        return retailId;
    }

    public List<RetailMap> getRetailMaps()
    {
        return retailMaps;
    }

}
