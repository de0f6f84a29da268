package com.nornera.android.private_;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;

import com.nornera.android.models.LocationData;
import com.nornera.android.models.LocationFix;
import com.nornera.android.models.ObjectRegistry;
import com.nornera.android.models.PermissionConstants;
import com.nornera.android.models.SerializableAddress;
import com.nornera.android.profile.DeepLinkResolver;

import java.util.List;
import java.util.Locale;

/**
 * Fills the report sent to the location server, and records in the registry which sources gave
 * data.
 */
public final class LocationDataCollector
{
    private LocationDataCollector()
    {
    }

    /**
     * The Wi-Fi entry is active only when a scan with results could be read.
     */
    public static void collectWifiData(ObjectRegistry registry, LocationData data, List<WifiScanResult> results, long scanTime)
    {
        // An entry is registered for every scan, so the registry also records Wi-Fi as an inactive
        // source.
        LocationFix wifi = new LocationFix(LocationFix.Provider.WIFI);
        wifi.setLastFixTime(scanTime);
        wifi.setActive(results != null && !results.isEmpty());
        if (wifi.isActive())
        {
            // A null or empty result list leaves the report's scan results unchanged.
            data.setScanResults(results, scanTime);
        }
        registry.putEntry(wifi);
    }

    public static void collectLocationData(ObjectRegistry registry, LocationData data, android.location.Location location)
    {
        // A null location changes neither the report nor the registry.
        if (location != null)
        {
            data.setGeoLocation(location);
            // Any provider other than GPS, fused and passive included, is recorded as NETWORK.
            LocationFix fix = new LocationFix(LocationManager.GPS_PROVIDER.equals(location.getProvider())
                    ? LocationFix.Provider.GPS : LocationFix.Provider.NETWORK);
            // The fix time is the location's own time, not the time of collection.
            fix.setLastFixTime(location.getTime());
            fix.setActive(true);
            registry.putEntry(fix);
        }
    }

    public static void collectCommonData(Context context, LocationData data)
    {
        data.setAppId(ConfigProvider.getAppId(context));
        data.setAdvertisingId(DeepLinkResolver.getMadId(context));
        // Fine is reported when both permissions are granted. With neither, the permission field
        // stays unset.
        if (ManifestValidator.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))
        {
            data.setLocationPermission(PermissionConstants.Permission.FINE);
        }
        else if (ManifestValidator.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION))
        {
            data.setLocationPermission(PermissionConstants.Permission.COARSE);
        }
    }

    /**
     * Without an address the report still carries the device's locale.
     */
    public static void collectDefaults(LocationData data)
    {
        // An address that is already set is kept as it is.
        if (data.getAddress() == null)
        {
            SerializableAddress address = new SerializableAddress();
            address.setLocale(Locale.getDefault());
            data.setAddress(address);
        }
    }

    /**
     * The report has no beacon part, so there is nothing to collect.
     */
    public static void collectBeaconData(Context context, LocationData data)
    {
    }
}
