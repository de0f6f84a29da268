package com.nornera.android.models;

import android.text.TextUtils;

import com.nornera.android.models.exceptions.InvalidMappingException;
import com.nornera.android.models.util.JsonMapper;
import com.nornera.android.models.util.JsonModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a retail object
 */
public class Retail extends JsonModel {

    private static final long serialVersionUID = 2342105754399677354L;

    // ID column
    public static final String ID_COLUMN = "retail_id"; //$NON-NLS-1$

    // Mappings
    protected static final String MAPPING_RETAIL = "retail";
    protected static final String MAPPING_RETAILS = "retails";

    // JSON mappings
    @JsonField(key = "id")
    private String identifier;
    @JsonField(key = "version")
    private long version;
    @JsonField(key = "lat")
    private double lat;
    @JsonField(key = "lng")
    private double lng;
    @JsonField(key = "store_count")
    private int areasAmmount;
    @JsonField(key = "img_url")
    private String imageUrl;
    @JsonField(key = "img_thumb_url")
    private String thumbnailUrl;
    @JsonField(key = "name")
    private String name;
    @JsonField(key = "desc")
    private String description;
    @JsonField(key = "website")
    private String website;
    @JsonField(key = "phone")
    private String phone;
    @JsonField(key = "neighbourhood")
    private String neighbourhood;
    @JsonField(key = "state")
    private String state;
    @JsonField(key = "city")
    private String city;
    @JsonField(key = "street")
    private String street;
    @JsonField(key = "number")
    private String number;
    @JsonField(key = "country")
    private String country;

    // Variables
    private boolean isLoaded;

    public Retail()
    {
        super();
    }

    /**
     * @param id
     * @param version
     * @param name
     */
    public Retail(String id, long version, String name)
    {
        super();
        this.setId(id);
        this.setVersion(version);
        this.setName(name);
    }

    /**
     * Instantiates a retail with its identifier, name and basic address data
     */
    public Retail(String id, String name, String street, String city, String state)
    {
        this.setId(id);
        this.setName(name);
        this.setCity(city);
        this.setStreet(street);
        this.setState(state);
    }

    /**
     * @param jsonObject
     * @throws InvalidMappingException
     */
    public Retail(JSONObject jsonObject) throws InvalidMappingException
    {
        super();
        // Every mapped field is filled from the JSON. Failures propagate as
        // InvalidMappingException, unlike in RetailMap.
        parseFromJSON(jsonObject);
    }

    /**
     * Null and empty components are skipped. The prefix is added only when something is already in
     * the buffer, so no separator ever leads the address.
     */
    private void appendAddressComponent(StringBuffer address, String prefix, String addressComponent)
    {
        if (!TextUtils.isEmpty(addressComponent))
        {
            if (address.length() > 0)
            {
                address.append(prefix);
            }
            address.append(addressComponent);
        }
    }

    protected static Retail getInstance()
    {
        return new Retail();
    }

    /**
     * @param jsonObject
     * @return
     * @throws InvalidMappingException
     */
    public static List<Retail> parseListFromJSON(JSONObject jsonObject)
            throws InvalidMappingException
    {
        // The list is read from the "retails" array, which parseListToJSON writes.
        return JsonMapper.parseArrayFieldInto(jsonObject, Retail.class, Retail.MAPPING_RETAILS, new ArrayList<Retail>());
    }

    /**
     * @param jsonArray
     * @return
     * @throws InvalidMappingException
     */
    public static List<Retail> parseListFromJSONArray(JSONArray jsonArray)
            throws InvalidMappingException
    {
        return JsonMapper.parseArrayInto(jsonArray, Retail.class, new ArrayList<Retail>());
    }

    /**
     * @param retails
     * @return
     * @throws InvalidMappingException
     */
    public static JSONObject parseListToJSON(List<Retail> retails)
            throws InvalidMappingException
    {
        return JsonMapper.toJSONArrayField(retails, MAPPING_RETAILS);
    }

    /**
     * @param retails
     * @return
     * @throws InvalidMappingException
     */
    public static JSONArray parseListToJSONArray(List<Retail> retails)
            throws InvalidMappingException
    {
        return JsonMapper.toJSONArray(retails);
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
        Retail other = (Retail) obj;
        // Equality uses the identifier alone. Version, name and isLoaded are ignored, so two
        // versions of the same retail are equal.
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
     * @return the areasAmmount
     */
    public int getAreasAmmount()
    {
        return areasAmmount;
    }

    /**
     * @return the city
     */
    public String getCity()
    {
        return city;
    }

    /**
     * @return the full address built from its non-empty components
     */
    public String getCompletedAddress()
    {
        // The components are joined in a fixed order, with " - " before the country. For example,
        // street "A", city "B" and country "C" give "A, B - C". If every component is empty, the
        // result is "".
        StringBuffer address = new StringBuffer();

        appendAddressComponent(address, "", street);
        appendAddressComponent(address, ", ", number);
        appendAddressComponent(address, ", ", neighbourhood);
        appendAddressComponent(address, ", ", city);
        appendAddressComponent(address, ", ", state);
        appendAddressComponent(address, " - ", country);

        return address.toString();
    }

    /**
     * @return the country
     */
    public String getCountry()
    {
        return country;
    }

    /**
     * @return the description
     */
    public String getDescription()
    {
        return description;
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
     * @return the lat
     */
    public double getLatitude()
    {
        return lat;
    }

    /**
     * @return the lng
     */
    public double getLongitude()
    {
        return lng;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the neighbourhood
     */
    public String getNeighbourhood()
    {
        return neighbourhood;
    }

    /**
     * @return the number
     */
    public String getNumber()
    {
        return number;
    }

    /**
     * @return the phone
     */
    public String getPhone()
    {
        return phone;
    }

    /**
     * @return the state
     */
    public String getState()
    {
        return state;
    }

    /**
     * @return the street
     */
    public String getStreet()
    {
        return street;
    }

    /**
     * @return the thumbnailUrl
     */
    public String getThumbnailUrl()
    {
        return thumbnailUrl;
    }

    /**
     * @return the version
     */
    public long getVersion()
    {
        return version;
    }

    /**
     * @return the website
     */
    public String getWebsite()
    {
        return website;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // The hash uses only the identifier, to stay consistent with equals.
        result = prime * result + ((identifier == null) ? 0 : identifier.hashCode());
        return result;
    }

    /**
     * @return whether this retail is loaded
     */
    public boolean isLoaded()
    {
        return isLoaded;
    }

    /**
     * @param areasAmmount
     *            the areasAmmount to set
     */
    public void setAreasAmmount(int areasAmmount)
    {
        this.areasAmmount = areasAmmount;
    }

    /**
     * @param city
     *            the city to set
     */
    public void setCity(String city)
    {
        this.city = city;
    }

    /**
     * @param country
     *            the country to set
     */
    public void setCountry(String country)
    {
        this.country = country;
    }

    /**
     * @param description
     *            the description to set
     */
    public void setDescription(String description)
    {
        this.description = description;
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
     * @param lat
     *            the lat to set
     */
    public void setLatitude(double lat)
    {
        this.lat = lat;
    }

    /**
     * @param isLoaded
     *            whether this retail is loaded
     */
    public void setLoaded(boolean isLoaded)
    {
        this.isLoaded = isLoaded;
    }

    /**
     * @param lng
     *            the lng to set
     */
    public void setLongitude(double lng)
    {
        this.lng = lng;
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
     * @param neighbourhood
     *            the neighbourhood to set
     */
    public void setNeighbourhood(String neighbourhood)
    {
        this.neighbourhood = neighbourhood;
    }

    /**
     * @param number
     *            the number to set
     */
    public void setNumber(String number)
    {
        this.number = number;
    }

    /**
     * @param phone
     *            the phone to set
     */
    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    /**
     * @param state
     *            the state to set
     */
    public void setState(String state)
    {
        this.state = state;
    }

    /**
     * @param street
     *            the street to set
     */
    public void setStreet(String street)
    {
        this.street = street;
    }

    /**
     * @param thumbnailUrl
     *            the thumbnailUrl to set
     */
    public void setThumbnailUrl(String thumbnailUrl)
    {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * @param version
     *            the version to set
     */
    public void setVersion(long version)
    {
        this.version = version;
    }

    /**
     * @param website
     *            the website to set
     */
    public void setWebsite(String website)
    {
        this.website = website;
    }

    @Override
    public String toString()
    {

        // A null identifier or name prints as "null".
        return identifier + ":" + getName(); //$NON-NLS-1$

    }

}
