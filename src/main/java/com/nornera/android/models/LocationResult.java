/*
 * Holds one position estimate with an indoor part (x, y, floor, the two precisions, angle, entry
 * timestamp) and an outdoor part (latitude, longitude, address, exit timestamp), plus a retail id
 * and a crowdsourcing flag. Fields are filled from JSON, from a LocationData or from an
 * android.location.Location, and written back out as JSON or as a protobuf message. Boxed fields
 * use null for "unknown" and the two timestamps use 0, and the writers skip such values, except
 * that toProto sends a missing floorPrecision as 0. isComplete and hasCoordinates decide which
 * groups of fields get written.
 */
package com.nornera.android.models;

import android.support.annotation.Nullable;
import android.util.Log;

import com.nornera.android.log.LogTagUtils;
import com.nornera.android.models.exceptions.InvalidMappingException;
import com.nornera.android.models.util.Jsonable;
import com.nornera.android.private_.LocaleUtils;
import com.nornera.android.private_.LocationData;
import com.nornera.android.private_.LocationDataProtos;
import com.nornera.android.private_.LocationResultProtos;
import com.nornera.android.private_.LogConfig;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationResult
        implements Jsonable, Serializable
{

    /**
     * Class constants
     */
    private static final String logTag = LogTagUtils.getTag(LocationResult.class);

    /**
     * Starts non-null so hasData can call isEmpty on a freshly built instance. parseFromJSON
     * replaces it with a new object on every call.
     */
    private SerializableAddress address = new SerializableAddress();
    /**
     * Boxed so that null marks a value never set. toJsonObject, equals and hashCode all treat null
     * as its own state, not as zero.
     */
    private Float angle;
    private Integer floor;
    private Float x;
    private Float y;
    private Double floorPrecision;
    private Double precision;
    private Double latitude;
    private Double longitude;
    private String retailId;
    /**
     * Zero means unset here: toJsonObject leaves out in_ts and out_ts when they are 0.
     */
    private long inTimestamp;
    private long outTimestamp;
    private boolean needsCrowdsourcing;

    /**
     * Default constructor
     */
    public LocationResult()
    {
    }

    /**
     * Loads the location from the specified {@link JSONObject}
     *
     * @param json the {@link JSONObject} with all the attributes of the location.
     */
    public LocationResult(JSONObject json) throws InvalidMappingException
    {
        parseFromJSON(json);
    }

    /**
     * Copies the indoor fields, retailId and inTimestamp into the target, overwriting them even
     * with nulls. Angle, the outdoor fields and needsCrowdsourcing on the target stay as they
     * were.
     */
    public void copyBasicTo(LocationResult locationResult)
    {
        locationResult.x = this.x;
        locationResult.y = this.y;
        locationResult.floor = this.floor;
        locationResult.floorPrecision = this.floorPrecision;
        locationResult.precision = this.precision;
        locationResult.retailId = this.retailId;
        locationResult.inTimestamp = this.inTimestamp;
    }

    /**
     * Copies the outdoor fields, retailId and outTimestamp. The address reference itself is
     * assigned, so both objects then share one SerializableAddress and a change made through
     * either shows in both.
     */
    public void copyLocationTo(LocationResult locationResult)
    {
        locationResult.address = this.address;
        locationResult.latitude = this.latitude;
        locationResult.longitude = this.longitude;
        locationResult.retailId = this.retailId;
        locationResult.outTimestamp = this.outTimestamp;
    }

    /**
     * True when there is a retail id, both latitude and longitude, or a non-empty address. Indoor
     * coordinates alone do not count.
     */
    public boolean hasData()
    {
        return hasRetailId() || hasCoordinates() || !address.isEmpty();
    }

    /**
     * Writes the values of the current instance into a {@link JSONObject}.
     *
     * @param json An initialised {@link JSONObject}, that will be filled with the values of the
     *             Location.
     * @return The initialised {@link JSONObject} with the Location values, or a new one if it wasn't
     * specified, containing the location values.
     */
    public JSONObject toJsonObject(JSONObject json)
    {
        // A null argument gets a fresh object. A caller-supplied object keeps any keys this method
        // does not write, and put overwrites the keys it does write.
        if (json == null)
        {
            // Use new JSONObject
            json = new JSONObject();
        }
        try
        {
            if (this.x != null)
            {
                json.put("x", this.x);
            }
            if (this.y != null)
            {
                json.put("y", this.y);
            }
            // The floor goes out under "z" and the angle under "ang". parseFromJSON reads the same
            // keys, so both sides must change together.
            if (this.floor != null)
            {
                json.put("z", this.floor);
            }
            if (this.precision != null)
            {
                json.put("precision", this.precision);
            }
            if (this.floorPrecision != null)
            {
                json.put("floor_precision", this.floorPrecision);
            }
            if (this.angle != null)
            {
                json.put("ang", this.angle);
            }
            if (this.retailId != null)
            {
                json.put("retail_id", this.retailId);
            }
            if (this.inTimestamp != 0L)
            {
                json.put("in_ts", inTimestamp);
            }
            if (this.outTimestamp != 0L)
            {
                json.put("out_ts", outTimestamp);
            }
            if (this.latitude != null)
            {
                json.put("lat", this.latitude);
            }
            if (this.longitude != null)
            {
                json.put("lng", this.longitude);
            }
            // The address writes its own keys straight into this same flat object, not into a
            // nested one.
            if (this.address != null)
            {
                this.address.parseToJSON(json);
            }
            // Only a true flag is written. When the key is absent, parseFromJSON leaves the field
            // at false on a new instance.
            if (this.needsCrowdsourcing)
            {
                json.put("needs_crowdsourcing", true);
            }
        }
        catch (InvalidMappingException e)
        {
            // Invalid Location mapping
            if (LogConfig.isLoggingEnabled())
            {
                // A failure stops writing at that point but is only logged, and the partly filled
                // object is still returned below.
                Log.e(logTag, "Invalid LocationResult json mapping",
                      new InvalidMappingException("Invalid LocationResult json mapping", e));
            }
        }
        catch (JSONException je)
        {
            if (LogConfig.isLoggingEnabled())
            {
                Log.e(logTag, "Invalid LocationResult json mapping",
                      new InvalidMappingException("Invalid LocationResult json mapping", je));
            }
        }
        return json;
    }

    /**
     * Overwrites the five indoor values from the given LocationData. Angle, retailId, timestamps
     * and the outdoor fields stay as they were.
     */
    public void fillFrom(LocationData location)
    {
        this.x = location.getX();
        this.y = location.getY();
        this.floor = location.getFloor();
        this.precision = location.getPrecision();
        this.floorPrecision = location.getFloorPrecision();
    }

    /**
     * Returns a readable description of the location.
     *
     * @return description string
     */
    @Override
    public String toString()
    {
        // Leaves out angle, both precisions, the timestamps and the crowdsourcing flag, so two
        // instances that print the same may still differ under equals.
        return "LocationResult{" +
                "mX=" + x +
                ", mY=" + y +
                ", mFloor=" + floor +
                ", mRetailId='" + retailId + '\'' +
                ", mLatitude=" + latitude +
                ", mLongitude=" + longitude +
                ", mAddress=" + address +
                '}';
    }

    /**
     * Takes latitude, longitude and the fix time in milliseconds from the platform location. That
     * time becomes outTimestamp, which toProto sends only when coordinates are present.
     */
    public void setFromLocation(android.location.Location location)
    {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.outTimestamp = location.getTime();
    }

    /**
     * Returns 0 for an unset precision, so here "unset" looks the same as a real 0. isComplete
     * checks the field itself instead.
     */
    public double getPrecision()
    {
        return this.precision != null ? this.precision : 0;
    }

    public double getFloorPrecision()
    {
        return this.floorPrecision != null ? this.floorPrecision : 0;
    }

    public Float getX()
    {
        return this.x;
    }

    public Float getY()
    {
        return this.y;
    }

    public Integer getFloor()
    {
        return this.floor;
    }

    public Double getLatitude()
    {
        return this.latitude;
    }

    public Double getLongitude()
    {
        return this.longitude;
    }

    public SerializableAddress getAddress()
    {
        return this.address;
    }

    public String getRetailId()
    {
        return this.retailId;
    }

    public long getInTimestamp()
    {
        return inTimestamp;
    }

    public long getOutTimestamp()
    {
        return outTimestamp;
    }

    public boolean isNeedsCrowdsourcing()
    {
        return needsCrowdsourcing;
    }

    /**
     * Returns null unless isComplete holds, so x, y, floor and precision are non-null when the
     * LocationData is built.
     */
    @Nullable
    public LocationData toLocationData()
    {
        if(!isComplete())
            return null;
        return new LocationData(x, y, floor, precision, floorPrecision);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocationResult that = (LocationResult) o;

        // Compares all thirteen fields. hashCode mixes the same thirteen, which keeps the two
        // consistent. Float and Double equals compare bit patterns, so 0.0 and -0.0 differ and NaN
        // equals NaN.
        if (inTimestamp != that.inTimestamp) return false;
        if (needsCrowdsourcing != that.needsCrowdsourcing) return false;
        if (outTimestamp != that.outTimestamp) return false;
        if (address != null ? !address.equals(that.address) : that.address != null) return false;
        if (angle != null ? !angle.equals(that.angle) : that.angle != null) return false;
        if (floor != null ? !floor.equals(that.floor) : that.floor != null) return false;
        if (floorPrecision != null ? !floorPrecision.equals(that.floorPrecision) : that.floorPrecision != null)
            return false;
        if (latitude != null ? !latitude.equals(that.latitude) : that.latitude != null)
            return false;
        if (longitude != null ? !longitude.equals(that.longitude) : that.longitude != null)
            return false;
        if (precision != null ? !precision.equals(that.precision) : that.precision != null)
            return false;
        if (retailId != null ? !retailId.equals(that.retailId) : that.retailId != null)
            return false;
        if (x != null ? !x.equals(that.x) : that.x != null) return false;
        if (y != null ? !y.equals(that.y) : that.y != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = x != null ? x.hashCode() : 0;
        result = 31 * result + (y != null ? y.hashCode() : 0);
        result = 31 * result + (floor != null ? floor.hashCode() : 0);
        result = 31 * result + (precision != null ? precision.hashCode() : 0);
        result = 31 * result + (floorPrecision != null ? floorPrecision.hashCode() : 0);
        result = 31 * result + (angle != null ? angle.hashCode() : 0);
        result = 31 * result + (retailId != null ? retailId.hashCode() : 0);
        // Folds each 64-bit timestamp into 32 bits by XOR of its high and low halves. For example,
        // 4294967296 (1L << 32) has high half 1 and low half 0, giving 1.
        result = 31 * result + (int) (inTimestamp ^ (inTimestamp >>> 32));
        result = 31 * result + (int) (outTimestamp ^ (outTimestamp >>> 32));
        result = 31 * result + (latitude != null ? latitude.hashCode() : 0);
        result = 31 * result + (longitude != null ? longitude.hashCode() : 0);
        result = 31 * result + (address != null ? address.hashCode() : 0);
        result = 31 * result + (needsCrowdsourcing ? 1 : 0);
        return result;
    }

    /**
     * floorPrecision is not required; toProto sends a missing one as 0.
     */
    public boolean isComplete()
    {
        // These are the four fields that toProto unboxes into the LocationData message. If any is
        // null, the whole indoor block is skipped, inTimestamp included.
        return precision != null && x != null && y != null && floor != null;
    }

    public boolean hasCoordinates()
    {
        return latitude != null && longitude != null;
    }

    public boolean hasRetailId()
    {
        return getRetailId() != null;
    }

    @Override
    public void parseFromJSON(JSONObject json) throws InvalidMappingException
    {
        try
        {

            // Each key is read only when present, so on a reused instance a missing key keeps the
            // old value. A present key whose value can't be read as the requested type makes the
            // getter throw, which ends parsing and leaves the fields read before it already set.
            if(json.has("x"))
                this.x = (float)json.getDouble("x");

            if(json.has("y"))
                this.y = (float)json.getDouble("y");

            // The floor is read from "z" as an int, matching the key toJsonObject writes.
            if(json.has("z"))
                this.floor = json.getInt("z");

            if(json.has("precision"))
                this.precision = json.getDouble("precision");

            if(json.has("floor_precision"))
                this.floorPrecision = json.getDouble("floor_precision");

            if (json.has("ang"))
                this.angle = (float) json.getDouble("ang");

            if (json.has("in_ts"))
                this.inTimestamp = json.getLong("in_ts");

            if(json.has("retail_id"))
                this.retailId = json.getString("retail_id");

            if (json.has("lat"))
                this.latitude = json.getDouble("lat");
            if (json.has("lng"))
                this.longitude = json.getDouble("lng");
            if (json.has("out_ts"))
                outTimestamp = json.getLong("out_ts");

            // Unlike the other fields, the address is always replaced, so address data from an
            // earlier parse never survives.
            this.address = new SerializableAddress();
            this.address.parseFromJSON(json);

            if(json.has("needs_crowdsourcing"))
                this.needsCrowdsourcing = json.getBoolean("needs_crowdsourcing");

        }
        catch (JSONException e)
        {
            // Invalid Location mapping
            InvalidMappingException exception = new InvalidMappingException("Invalid LocationResult json mapping", e);
            if (LogConfig.isLoggingEnabled())
            {
                Log.e(logTag, "Invalid LocationResult json mapping",
                      exception);
            }
            // Logged only when logging is on, but thrown either way, so the JSON constructor fails
            // on bad input.
            throw exception;
        }
    }

    /**
     * Builds the public Location model. floorPrecision, the timestamps and the crowdsourcing flag
     * are not carried over.
     */
    public Location toLocation()
    {
        return new Location(x, y, floor, angle, precision, retailId, latitude, longitude, address);
    }

    @Override
    public JSONObject parseToJSON()
    {
        return toJsonObject(null);
    }

    /**
     * Writes three groups independently, each only when its data is present: coordinates with
     * outTimestamp, the retail id, and the indoor block with inTimestamp. Example: x=1, y=2,
     * floor=0, precision=3.5 and no floorPrecision give a LocationData whose floorPrecision is 0,
     * via getFloorPrecision.
     */
    public LocationResultProtos.LocationResult toProto()
    {
        LocationResultProtos.LocationResult.Builder builder =
                LocationResultProtos.LocationResult.newBuilder();

        if (hasCoordinates())
        {
            builder.setOutTimestamp(outTimestamp);
            builder.setLatitude(latitude);
            builder.setLongitude(longitude);
        }

        if (retailId != null)
            builder.setRetailId(retailId);

        if(isComplete())
        {
            builder.setInTimestamp(inTimestamp);
            builder.setLocationData(LocationDataProtos.LocationData.newBuilder()
                                            .setX(x)
                                            .setY(y)
                                            .setFloor(floor)
                                            .setPrecision(precision)
                                            .setFloorPrecision(getFloorPrecision())
                                            .build());
        }

        // Each address part is copied only when non-null, because protobuf builder setters reject
        // null. The locale is turned into a string first.
        if (address != null)
        {
            if (address.getSubLocality() != null)
                builder.setSubLocality(address.getSubLocality());
            if (address.getLocality() != null)
                builder.setLocality(address.getLocality());
            if (address.getAdminArea() != null)
                builder.setAdminArea(address.getAdminArea());
            if (address.getSubAdminArea() != null)
                builder.setSubAdminArea(address.getSubAdminArea());
            if (address.getCountryCode() != null)
                builder.setCountryCode(address.getCountryCode());
            if (address.getLocale() != null)
                builder.setLocale(LocaleUtils.toLocaleString(address.getLocale()));
            if (address.getPostalCode() != null)
                builder.setPostalCode(address.getPostalCode());
            if (address.getThoroughfare() != null)
                builder.setThoroughfare(address.getThoroughfare());
            if (address.getSubThoroughfare() != null)
                builder.setSubThoroughfare(address.getSubThoroughfare());
            if (address.getCountryName() != null)
                builder.setCountryName(address.getCountryName());

        }

        return builder.build();
    }

    public void setAngle(Float ang)
    {
        this.angle = ang;
    }

    public void setAddress(SerializableAddress address)
    {
        this.address = address;
    }

    public void setNeedsCrowdsourcing(boolean needsCrowdsourcing)
    {
        this.needsCrowdsourcing = needsCrowdsourcing;
    }

}
