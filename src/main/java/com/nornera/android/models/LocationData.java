/*
 * Collects one device location sample and converts it to a LocationProto.Location for sending. A
 * sample holds Wi-Fi scan results with their indoor timestamp, an optional Android Location fix, a
 * reverse-geocoded address and identifiers. Callers fill it through setters in any order. toProto
 * reads whatever is set and writes 0 or leaves a field unset for the rest. Equality and hash codes
 * depend only on the indoor and outdoor timestamps, so two samples taken at the same times compare
 * equal even with different scans or coordinates.
 */
package com.nornera.android.models;

import com.nornera.android.models.exceptions.InvalidMappingException;
import com.nornera.android.private_.AccessPointProto;
import com.nornera.android.private_.LocaleUtils;
import com.nornera.android.private_.LocationProto;
import com.nornera.android.private_.MagnetometerProto;
import com.nornera.android.private_.Platform;
import com.nornera.android.private_.RequestModel;
import com.nornera.android.private_.ScanResultProto;
import com.nornera.android.private_.WifiScanResult;

import java.util.ArrayList;
import java.util.List;

public final class LocationData
{

	/**
	 * Starts as an empty list. setScanResults can replace it with null, which toProto skips.
	 */
	private List<WifiScanResult> scanResults = new ArrayList();
	/**
	 * Boxed so that never set (null) differs from a real 0 in equals and hashCode.
	 * getIndoorTimestamp still reports null as 0.
	 */
	private Long indoorTimestamp;

	/**
	 * Copied from the Location's own time in setGeoLocation, so once a fix is set it matches
	 * geoLocation.getTime().
	 */
	private Long outdoorTimestamp;
	private android.location.Location geoLocation;
	private String appId;
	private String advertisingId;
	private SerializableAddress address;
	private MagnetometerProto.Reading magnetometer;

	/**
	 * toProto compares this against 1 and 2, the values of PermissionConstants.Permission COARSE
	 * and FINE. The default 0 maps to NONE.
	 */
	private int locationPermission;

	public List<WifiScanResult> getScanResults()
	{
		return scanResults;
	}

	public void setLocationPermission(int locationPermission)
	{
		this.locationPermission = locationPermission;
	}

	/**
	 * geoLocation must be non-null, because getTime() is called on it directly and a null argument
	 * throws NullPointerException.
	 */
	public void setGeoLocation(android.location.Location geoLocation)
	{
		this.geoLocation = geoLocation;
		this.outdoorTimestamp = geoLocation.getTime();
	}

	public void setAddress(SerializableAddress address)
	{
		this.address = address;
	}

	public void setAdvertisingId(String advertisingId)
	{
		this.advertisingId = advertisingId;
	}

	/**
	 * The long is boxed, so after this call indoorTimestamp is non-null even when 0 is passed. A
	 * null list is accepted, and toProto then adds no scan results.
	 */
	public void setScanResults(List<WifiScanResult> scanResults, long indoorTimestamp)
	{
		this.scanResults = scanResults;
		this.indoorTimestamp = indoorTimestamp;
	}

	public long getIndoorTimestamp()
	{
		return indoorTimestamp != null ? indoorTimestamp : 0;
	}

	public void setAppId(String appId)
	{
		this.appId = appId;
	}

	/**
	 * An empty list counts the same as null. For a sample whose scan is empty, hasData depends on
	 * geoLocation alone.
	 */
	public boolean hasScanResults()
	{
		return this.getScanResults() != null && this.getScanResults()
				.size() > 0;
	}

	public boolean hasGeoLocation()
	{
		return geoLocation != null;
	}

	public boolean hasData()
	{
		return hasScanResults() || hasGeoLocation();
	}

	/**
	 * instanceof is enough here because the class is final. Only the two timestamps are compared,
	 * matching hashCode.
	 */
	@Override
	public boolean equals(Object o)
	{

		boolean retValue = this == o;
		if(!retValue)
		{
			if (o == null)
			{
				retValue = false;
			}
			else if (!(o instanceof LocationData))
			{
				retValue = false;
			}
			else
			{
				LocationData other = (LocationData) o;
				retValue = true;
				if (indoorTimestamp == null)
				{
					if (other.indoorTimestamp != null)
					{
						retValue = false;
					}
				}
				else if (!indoorTimestamp.equals(other.indoorTimestamp))
				{
					retValue = false;
				}

				if(outdoorTimestamp == null)
				{
					if(other.outdoorTimestamp != null)
					{
						retValue = false;
					}
				}
				else if (!outdoorTimestamp.equals(other.outdoorTimestamp))
				{
					retValue = false;
				}
			}
		}
		return retValue;
	}

	public Double getLongitude()
	{
		return geoLocation != null? geoLocation.getLongitude() : null;
	}

	public Double getLatitude()
	{
		return geoLocation != null? geoLocation.getLatitude() : null;
	}

	public android.location.Location getGeoLocation()
	{
		return geoLocation;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((indoorTimestamp == null) ? 0 : indoorTimestamp.hashCode());
		result = prime * result + ((outdoorTimestamp == null) ? 0 : outdoorTimestamp.hashCode());
		return result;
	}

	public long getLocationTime()
	{
		return geoLocation != null ? geoLocation.getTime() : 0;
	}

	public SerializableAddress getAddress()
	{
		return address;
	}

	public MagnetometerProto.Reading getMagnetometer()
	{
		return magnetometer;
	}

	public LocationProto.Location toProto()
	{
		LocationProto.Location.Builder locationBuilder = LocationProto.Location.newBuilder();

		// Every proto carries request metadata: platform ANDROID, the app and advertising ids when
		// set, and fixed SDK version literals.
		RequestModel.Request2.Builder requestBuilder = RequestModel.Request2.newBuilder().setPlatform
				(Platform.Os.ANDROID);

		if(this.appId != null) requestBuilder.setAppId(this.appId);
		if(this.advertisingId != null) requestBuilder.setAdvertisingId(this.advertisingId);

		requestBuilder.setSdkVersionName("2.1.4");
		requestBuilder.setSdkVersionCode(20104);

		locationBuilder.setRequest(requestBuilder.build());

		if(hasGeoLocation())
		{
			// Coordinates are set only when a fix exists. Accuracy also needs hasAccuracy();
			// otherwise the proto field is left unset rather than set to 0.
			locationBuilder.setLatitude(this.geoLocation.getLatitude()).setLongitude(this.geoLocation.getLongitude());

			if (geoLocation.hasAccuracy())
			{
				locationBuilder.setAccuracy(geoLocation.getAccuracy());
			}
		}

		// Both times are always written, as 0 when there is no scan or no fix.
		locationBuilder.setIndoorTimestamp(this.getIndoorTimestamp());
		locationBuilder.setLocationTime(this.getLocationTime());

		if(hasScanResults())
		{
			for(WifiScanResult scanResult : this.getScanResults())
			{
				// Only each result's BSSID and signal level are carried over.
				locationBuilder.addScanResult(ScanResultProto.newBuilder().setAccessPoint(AccessPointProto.newBuilder().setBssid
						(scanResult.getBssid()).build()).setLevel(scanResult.getLevel()).build());
			}
		}

		if(this.getMagnetometer() != null)
		{
			locationBuilder.setMagnetometer(this.getMagnetometer());
		}

		// Each address field is copied only when non-null, and absent ones stay unset in the
		// proto.
		if(this.address != null)
		{

			if(this.address.getCountryCode() != null)
			{
				locationBuilder.setCountryCode(this.address.getCountryCode());
			}

			if(this.address.getCountryName() != null)
			{
				locationBuilder.setCountryName(this.address.getCountryName());
			}

			if(this.address.getAdminArea() != null)
			{
				locationBuilder.setAdminArea(this.address.getAdminArea());
			}

			if(this.address.getSubAdminArea() != null)
			{
				locationBuilder.setSubAdminArea(this.address.getSubAdminArea());
			}

			if(this.address.getLocality() != null)
			{
				locationBuilder.setLocality(this.address.getLocality());
			}

			if(this.address.getSubLocality() != null)
			{
				locationBuilder.setSubLocality(this.address.getSubLocality());
			}

			if(this.address.getThoroughfare() != null)
			{
				locationBuilder.setThoroughfare(this.address.getThoroughfare());
			}

			if(this.address.getSubThoroughfare() != null)
			{
				locationBuilder.setSubThoroughfare(this.address.getSubThoroughfare());
			}

			if(this.address.getPostalCode() != null)
			{
				locationBuilder.setPostalCode(this.address.getPostalCode());
			}

			if(this.address.getLocale() != null)
			{
				locationBuilder.setLocale(LocaleUtils.toLocaleString(this.address.getLocale()));
			}

		}

		LocationProto.Accuracy permission;
		// Example: locationPermission 2 gives FINE. The value 0, which the field holds before
		// setLocationPermission is called, or any unknown value gives NONE.
		switch (locationPermission)
		{
			case 1: // PermissionConstants.Permission.COARSE
			{
				permission = LocationProto.Accuracy.COARSE;
				break;
			}
			case 2: // PermissionConstants.Permission.FINE
			{
				permission = LocationProto.Accuracy.FINE;
				break;
			}
			default:
			{
				permission = LocationProto.Accuracy.NONE;
				break;
			}
		}

		locationBuilder.setLocationPermission(permission);

		return locationBuilder.build();
	}

	@Override
	public String toString()
	{
		// If the scan list cannot be mapped to JSON, the exception message is printed in its
		// place, so that failure does not escape toString.
		String scanResultsStr = null;
		try
		{
			scanResultsStr = WifiScanResult.toJSONArray(scanResults).toString();
		}
		catch(InvalidMappingException e)
		{
			scanResultsStr = e.getMessage();
		}
		return "LocationData{" +
			"appId='" + appId + '\'' +
			", indoorTimestamp=" + indoorTimestamp +
			", scanResults=" + scanResultsStr +
			", advertisingId='" + advertisingId + '\'' +
			", address=" + this.address +
			", geoLocation=" + geoLocation +
			", outdoorTimestamp=" + outdoorTimestamp +
			", magnetometer=" + magnetometer +
			", location permission=" + locationPermission +
			'}';
	}
}
