package com.nornera.android.models;

import android.location.Address;

import com.nornera.android.models.exceptions.InvalidMappingException;
import com.nornera.android.models.util.Jsonable;
import com.nornera.android.private_.LocaleUtils;
import com.nornera.android.private_.ManifestValidator;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain address holder that can be copied from an Android Address and round-tripped through JSON.
 * Every field may be null.
 */
public class SerializableAddress implements Jsonable
{
	private static final long serialVersionUID = 2394237431480133426L;

	private String adminArea;
	private String countryCode;
	private String countryName;
	private String locality;
	private String subLocality;
	private String thoroughfare;
	private String subAdminArea;
	private String subThoroughfare;
	private String postalCode;


	private Locale locale;

	public SerializableAddress()
	{
	}

	public SerializableAddress(Address address)
	{
		// The locale is taken directly, not through a setter, and it counts in equals and hashCode
		// but is ignored by isEmpty.
		this.locale = address.getLocale();
		this.setCountryName(address.getCountryName());
		this.setCountryCode(address.getCountryCode());
		this.setAdminArea(address.getAdminArea());
		this.setSubAdminArea(address.getSubAdminArea());
		this.setLocality(address.getLocality());
		this.setSubLocality(address.getSubLocality());
		this.setThoroughfare(address.getThoroughfare());
		this.setSubThoroughfare(address.getSubThoroughfare());
		this.setPostalCode(address.getPostalCode());
	}

	@Override
	public boolean equals(Object o)
	{
		boolean retValue = this == o;
		if (!retValue)
		{
			if (o instanceof SerializableAddress)
			{
				SerializableAddress that = (SerializableAddress) o;
				// Null-safe comparison: two nulls match, and a null never matches a non-null
				// value. The same pattern repeats for each field below.
				retValue = !(locale != null ? !locale.equals(that.locale) : that.locale != null);
				retValue = retValue && !(countryName != null ? !countryName.equals(that.countryName) : that.countryName != null);
				retValue = retValue && !(countryCode != null ? !countryCode.equals(that.countryCode) : that.countryCode != null);
				retValue = retValue && !(adminArea != null ? !adminArea.equals(that.adminArea) : that.adminArea != null);
				retValue = retValue && !(subAdminArea != null ? !subAdminArea.equals(that.subAdminArea) : that.subAdminArea != null);
				retValue = retValue && !(locality != null ? !locality.equals(that.locality) : that.locality != null);
				retValue = retValue && !(subLocality != null ? !subLocality.equals(that.subLocality) : that.subLocality != null);
				retValue = retValue && !(thoroughfare != null ? !thoroughfare.equals(that.thoroughfare) : that.thoroughfare != null);
				retValue = retValue && !(subThoroughfare != null ? !subThoroughfare.equals(that.subThoroughfare) : that.subThoroughfare != null);
				retValue = retValue && !(postalCode != null ? !postalCode.equals(that.postalCode) : that.postalCode != null);
			}
		}
		return retValue;
	}

	/**
	 * Returns a String indicating the administrative area of the address.
	 *
	 * @return the administrative area
	 */
	public String getAdminArea()
	{
		return adminArea;
	}

	/**
	 * Returns a String indicating the country code of the address.
	 *
	 * @return a country code
	 */
	public String getCountryCode()
	{
		return countryCode;
	}

	/**
	 * Returns a String indicating the country name of the address.
	 *
	 * @return the country name
	 */
	public String getCountryName()
	{
		return countryName;
	}

	/**
	 * Returns the locale of the address.
	 *
	 * @return an instance of Locale
	 */
	public Locale getLocale()
	{
		return locale;
	}

	/**
	 * Returns a String indicating the locality of the address.
	 *
	 * @return the locality
	 */
	public String getLocality()
	{
		return locality;
	}

	/**
	 * Returns a String indicating the postal code of the address.
	 *
	 * @return a String indicating postal code
	 */
	public String getPostalCode()
	{
		return postalCode;
	}

	/**
	 * Returns a String indicating the sub-administrative area of the address.
	 *
	 * @return the subAdminArea
	 */
	public String getSubAdminArea()
	{
		return subAdminArea;
	}

	/**
	 * Returns a String indicating a sub-locality of the address.
	 *
	 * @return the sub-locality
	 */
	public String getSubLocality()
	{
		return subLocality;
	}

	/**
	 * Returns the subThoroughfare of the address.
	 *
	 * @return the subThoroughfare
	 */
	public String getSubThoroughfare()
	{
		return subThoroughfare;
	}

	/**
	 * Returns the thoroughfare of the address.
	 *
	 * @return the thoroughfare
	 */
	public String getThoroughfare()
	{
		return thoroughfare;
	}

	@Override
	public int hashCode()
	{
		// Combines the same ten fields that equals compares, so equal addresses always hash alike.
		// The order differs from equals, which is harmless.
		int result = adminArea != null ? adminArea.hashCode() : 0;
		result = 31 * result + (subAdminArea != null ? subAdminArea.hashCode() : 0);
		result = 31 * result + (countryName != null ? countryName.hashCode() : 0);
		result = 31 * result + (countryCode != null ? countryCode.hashCode() : 0);
		result = 31 * result + (locality != null ? locality.hashCode() : 0);
		result = 31 * result + (subLocality != null ? subLocality.hashCode() : 0);
		result = 31 * result + (thoroughfare != null ? thoroughfare.hashCode() : 0);
		result = 31 * result + (subThoroughfare != null ? subThoroughfare.hashCode() : 0);
		result = 31 * result + (postalCode != null ? postalCode.hashCode() : 0);
		result = 31 * result + (locale != null ? locale.hashCode() : 0);
		return result;
	}

	/**
	 * Locale is left out on purpose, so an address with only a locale still counts as empty.
	 */
	public boolean isEmpty()
	{
		return countryCode == null && countryName == null && adminArea == null &&
			subAdminArea == null && locality == null && subLocality == null && thoroughfare == null &&
			subThoroughfare == null && postalCode == null;
	}

	/**
	 * Only keys that are present overwrite fields, so absent keys leave earlier values untouched
	 * rather than clearing them. A key whose value is not convertible to a string raises
	 * JSONException, which is wrapped.
	 */
	@Override
	public void parseFromJSON(JSONObject jsonObject) throws InvalidMappingException
	{
		try
		{
			if (jsonObject.has("country"))
			{
				this.countryName = jsonObject.getString("country");
			}
			if (jsonObject.has("geo_country_iso"))
			{
				this.countryCode = jsonObject.getString("geo_country_iso");
			}
			if (jsonObject.has("admin_area"))
			{
				this.adminArea = jsonObject.getString("admin_area");
			}
			if (jsonObject.has("sub_admin_area"))
			{
				this.subAdminArea = jsonObject.getString("sub_admin_area");
			}
			if (jsonObject.has("locality"))
			{
				this.locality = jsonObject.getString("locality");
			}
			if (jsonObject.has("sub_locality"))
			{
				this.subLocality = jsonObject.getString("sub_locality");
			}
			if (jsonObject.has("thoroughfare"))
			{
				this.thoroughfare = jsonObject.getString("thoroughfare");
			}
			if (jsonObject.has("sub_thoroughfare"))
			{
				this.subThoroughfare = jsonObject.getString("sub_thoroughfare");
			}
			if (jsonObject.has("postal_code"))
			{
				this.postalCode = jsonObject.getString("postal_code");
			}
			if (jsonObject.has("address_locale"))
			{
				// The locale is stored in a single string, so LocaleUtils.toLocaleString and
				// parseLocale must stay inverse for a round trip to keep it.
				this.locale = LocaleUtils.parseLocale(jsonObject.getString("address_locale"));
			}
		}
		catch (JSONException e)
		{
			throw new InvalidMappingException("Address serialization has failed", e);
		}
	}

	@Override
	public JSONObject parseToJSON() throws InvalidMappingException
	{
		return this.parseToJSON(null);
	}

	/**
	 * Writes into the given object when one is passed, which lets the address fields be merged
	 * into a larger payload. Pass null to get a fresh object.
	 */
	public JSONObject parseToJSON(JSONObject in) throws InvalidMappingException
	{
		try
		{
			JSONObject o = in != null ? in : new JSONObject();

			// Empty strings are skipped as well as nulls. An empty field therefore comes back as
			// null after a round trip.
			if (!ManifestValidator.isEmpty(countryName))
			{
				o.put("country", this.countryName);
			}
			if (!ManifestValidator.isEmpty(countryCode))
			{
				o.put("geo_country_iso", this.countryCode);
			}
			if (!ManifestValidator.isEmpty(adminArea))
			{
				o.put("admin_area", this.adminArea);
			}
			if (!ManifestValidator.isEmpty(subAdminArea))
			{
				o.put("sub_admin_area", this.subAdminArea);
			}
			if (!ManifestValidator.isEmpty(locality))
			{
				o.put("locality", this.locality);
			}
			if (!ManifestValidator.isEmpty(subLocality))
			{
				o.put("sub_locality", this.subLocality);
			}
			if (!ManifestValidator.isEmpty(thoroughfare))
			{
				o.put("thoroughfare", this.thoroughfare);
			}
			if (!ManifestValidator.isEmpty(subThoroughfare))
			{
				o.put("sub_thoroughfare", this.subThoroughfare);
			}
			if (!ManifestValidator.isEmpty(postalCode))
			{
				o.put("postal_code", this.postalCode);
			}
			if (locale != null)
			{
				o.put("address_locale", LocaleUtils.toLocaleString(locale));
			}
			return o;
		}
		catch (JSONException e)
		{
			throw new InvalidMappingException("Address serialization has failed", e);
		}
	}

	/**
	 * Sets the administrative area of this Address.
	 *
	 * @param adminArea the new administrative area name.
	 * @see #getAdminArea
	 */
	public void setAdminArea(String adminArea)
	{
		this.adminArea = adminArea;
	}

	/**
	 * Sets the country code of this Address.
	 *
	 * @param countryCode the new country code
	 * @see #getCountryCode
	 */
	public void setCountryCode(String countryCode)
	{
		this.countryCode = countryCode;
	}


	/**
	 * Sets the country name of this Address.
	 *
	 * @param countryName the new country name
	 * @see #getCountryName
	 */
	public void setCountryName(String countryName)
	{
		this.countryName = countryName;
	}


	/**
	 * Sets the locale of this Address.
	 *
	 * @param locale the new locale
	 */
	public void setLocale(Locale locale)
	{
		this.locale = locale;
	}

	/**
	 * Sets the locality of this Address.
	 *
	 * @param locality the new locality name.
	 * @see #getLocality
	 */
	public void setLocality(String locality)
	{
		this.locality = locality;
	}

	/**
	 * Sets the postal code of this Address.
	 *
	 * @param postalCode the new postal code
	 * @see #getPostalCode
	 */
	public void setPostalCode(String postalCode)
	{
		this.postalCode = postalCode;
	}

	/**
	 * Sets the sub administrative area name of this Address.
	 *
	 * @param subAdminArea the new sub administrative area name
	 * @see #getSubAdminArea
	 */
	public void setSubAdminArea(String subAdminArea)
	{
		this.subAdminArea = subAdminArea;
	}


	/**
	 * Sets the sub-locality of this Address.
	 *
	 * @param subLocality the new sub-locality name.
	 * @see #getSubLocality
	 */
	public void setSubLocality(String subLocality)
	{
		this.subLocality = subLocality;
	}


	/**
	 * Sets the subThoroughfare of this Address.
	 *
	 * @param subThoroughfare the new subThoroughfare name
	 * @see #getSubThoroughfare
	 */
	public void setSubThoroughfare(String subThoroughfare)
	{
		this.subThoroughfare = subThoroughfare;
	}

	/**
	 * Sets the thoroughfare of this Address.
	 *
	 * @param thoroughfare the new thoroughfare name
	 * @see #getThoroughfare
	 */
	public void setThoroughfare(String thoroughfare)
	{
		this.thoroughfare = thoroughfare;
	}

	@Override
	public String toString()
	{
		// The text opens with "{," because the first entry also carries a leading separator.
		return "SerializableAddress{" +
			", countryName='" + countryName + '\'' +
			", countryCode='" + countryCode + '\'' +
			", adminArea='" + adminArea + '\'' +
			", subAdminArea='" + subAdminArea + '\'' +
			", locality='" + locality + '\'' +
			", subLocality='" + subLocality + '\'' +
			", thoroughfare='" + thoroughfare + '\'' +
			", subThoroughfare='" + subThoroughfare + '\'' +
			", postalCode='" + postalCode + '\'' +
			", locale=" + locale +
			'}';
	}
}
