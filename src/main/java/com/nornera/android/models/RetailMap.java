package com.nornera.android.models;

import com.nornera.android.models.exceptions.InvalidMappingException;
import com.nornera.android.models.util.JsonMapper;
import com.nornera.android.models.util.JsonModel;
import com.nornera.android.private_.LogConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a retail map
 */
public class RetailMap extends JsonModel {

    private static final long serialVersionUID = -3278490226897002853L;

    protected static final String MAPPING_RETAIL_MAPS = "retail_maps";

    @JsonField(key = "id")
    private String identifier;
    @JsonField(key = "version")
    private long version;
    @JsonField(key = "floor")
    private int floor;
    @JsonField(key = "img_url")
    private String imageUrl;
    @JsonField(key = "name")
    private String name;

    // Variables
    private boolean loaded;

    /**
     * Empty constructor
     */
    public RetailMap()
    {
        super();
    }

    /**
     * Parses the map from JSON; mapping errors are only printed when logging is enabled.
     * 
     * @param jsonObject
     */
    public RetailMap(JSONObject jsonObject)
    {
        super();

        // Mapping errors are swallowed here. The object may be left partly filled, with defaults
        // such as floor 0 and version 0.
        try
        {
            parseFromJSON(jsonObject);
        } catch (InvalidMappingException e)
        {
            if (LogConfig.isLoggingEnabled())
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets a {@link Comparator} for ordering maps by floor
     * 
     * @return A {@link Comparator}
     */
    public static Comparator<RetailMap> getComparatorByFloor()
    {
        return new Comparator<RetailMap>() {
            @Override
            public int compare(RetailMap object1, RetailMap object2)
            {
                // This sorts by ascending floor. Maps on the same floor compare as 0, so their
                // order is left to the sorting algorithm.
                return Integer.valueOf(object1.getFloor()).compareTo(
                        Integer.valueOf(object2.getFloor()));
            }
        };
    }

    /**
     * Searches a map for the specified floor
     * 
     * @param retailMaps
     *            A {@link List} with the maps to search
     * @param floor
     *            The floor number
     * @return The map with the corresponding floor, or null if is not found
     */
    public static RetailMap getRetailMapByFloor(List<RetailMap> retailMaps, int floor)
    {
        // This is a linear scan that returns the first match, so with duplicate floors only the
        // earliest map in the list is found. A null list throws.
        for (RetailMap current : retailMaps)
        {
            if (current.getFloor() == floor)
            {
                return current;
            }
        }
        return null;
    }

    /**
     * <p>
     * Useful to parse lists of retail maps from a JSON object.
     * <p>
     * The {@link RetailMap} only parses it's known mappings
     * 
     * @param retailMapClass
     *            Not used; the elements are always parsed as {@link RetailMap}
     * @param jsonObject
     *            A JSONObject with a "retail_maps" JSONArray containing modeled objects
     * @return A new {@link List} with the parsed maps
     * @throws InvalidMappingException
     *             if an error occurs while parsing
     */
    public static List<RetailMap> parseListFromJSON(Class<? extends RetailMap> retailMapClass,
            JSONObject jsonObject)
            throws InvalidMappingException
    {
        // The class argument is not used. Elements are always built as RetailMap, even when a
        // subclass is passed.
        return JsonMapper.parseArrayFieldInto(
                jsonObject, RetailMap.class, MAPPING_RETAIL_MAPS,
                new ArrayList<RetailMap>());
    }

    /**
     * Convenience method
     * 
     * @param jsonObject
     *            A JSON object with a MAPPING_RETAIL_MAPS array of elements to be parsed
     * @return A {@link List} of maps parsed from the JSONObject
     * @throws InvalidMappingException
     *             If an error occurs while parsing
     * @see {@link #parseListFromJSON(Class, JSONObject)}
     */
    public static List<RetailMap> parseListFromJSON(JSONObject jsonObject)
            throws InvalidMappingException
    {
        return parseListFromJSON(RetailMap.class, jsonObject);
    }

    /**
     * <p>
     * The inverse mapping of {@link #parseListToJSONArray(List)}, Useful to parse lists of
     * retail maps.
     * <p>
     * The {@link RetailMap} only parses it's known mappings
     * 
     * @param jsonArray
     *            A JSONArray containing modeled objects
     * @return A new {@link List} with the parsed maps
     * @throws InvalidMappingException
     *             if an error occurs while parsing
     * @see {@link #parseListToJSONArray(List)}
     */
    public static List<RetailMap> parseListFromJSONArray(JSONArray jsonArray)
            throws InvalidMappingException
    {
        return JsonMapper.parseArrayInto(
                jsonArray, RetailMap.class, new ArrayList<RetailMap>());
    }

    /**
     * Convenience method
     * 
     * @param models
     *            The {@link List} of {@link RetailMap} to be parsed to JSON
     * @return A {@link JSONArray} containing the given maps parsed to JSON
     * @throws InvalidMappingException
     *             If an error occurs while parsing
     */
    public static JSONArray parseListToJSONArray(List<RetailMap> models)
            throws InvalidMappingException
    {
        return JsonMapper.toJSONArray(models);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        RetailMap other = (RetailMap) obj;
        // Equality and the hash use only the identifier. Maps that differ only in version are
        // equal, so use hasNewerVersion to compare versions.
        if (identifier == null)
        {
            if (other.identifier != null)
            {
                return false;
            }
        } else if (!identifier.equals(other.identifier))
        {
            return false;
        }
        return true;
    }

    /**
     * @return the floor
     */
    public int getFloor()
    {
        return floor;
    }

    /**
     * @return the identifier
     */
    public String getId()
    {
        return identifier;
    }

    /**
     * @return the imageUrl
     */
    public String getImageUrl()
    {
        return imageUrl;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the version
     */
    public long getVersion()
    {
        return version;
    }

    /**
     * Checks this instances version against another {@link RetailMap}
     * 
     * @param other
     *            Another {@link RetailMap} model object
     * @return True if this instances' version is higher than the other version
     */
    public boolean hasNewerVersion(RetailMap other)
    {
        // This is a strict comparison, so equal versions return false. A null other throws.
        return (this.version > other.version);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((identifier == null) ? 0 : identifier.hashCode());
        return result;
    }

    /**
     * @return whether this map is loaded
     */
    public boolean isLoaded()
    {
        return loaded;
    }

    /**
     * @param floor
     *            the floor to set
     */
    public void setFloor(int floor)
    {
        this.floor = floor;
    }

    /**
     * @param identifier
     *            the identifier to set
     */
    public void setId(String identifier)
    {
        this.identifier = identifier;
    }

    /**
     * @param imageUrl
     *            the imageUrl to set
     */
    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    /**
     * @param loaded
     *            whether this map is loaded
     */
    public void setLoaded(boolean loaded)
    {
        this.loaded = loaded;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @param version
     *            the version to set
     */
    public void setVersion(long version)
    {
        this.version = version;
    }

    @Override
    public String toString()
    {
        // This may return null when the name is missing or parsing failed.
        return getName();
    }

}
