package com.nornera.android.location;

/**
 * Why a location request could not be answered.
 */
public enum LocationError
{
    /**
     * The location service could not produce a location.
     */
    UNAVAILABLE,
    /**
     * The app is not registered, or lacks the location permission.
     */
    UNAUTHORIZED,
    /**
     * The location server could not be reached.
     */
    NETWORK_UNAVAILABLE,
    /**
     * Wi-Fi is off, or its scans cannot be read.
     */
    WIFI_UNAVAILABLE
}
