package com.nornera.android.ads;

/**
 * Why an ad request or display failed.
 */
public enum AdError
{
    /**
     * A failure inside showing a loaded ad is reported as INTERNAL_ERROR by AdContentView.
     */
    INTERNAL_ERROR,
    INVALID_SDK_VERSION,
    NO_FILL,
    NETWORK_NOT_AVAILABLE,
    TIMEOUT,
    INVALID_REQUEST,
    UNAUTHORIZED,
    GOOGLE_PLAY_SERVICES_NOT_FOUND
}
