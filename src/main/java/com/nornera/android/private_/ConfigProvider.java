/*
 * Lazily creates one ads credential object and one maps token per process, each built from the
 * context given on its first request; setAuthentication replaces the ads one. Every accessor
 * synchronizes on the class, so concurrent first calls still create a single instance of each.
 */
package com.nornera.android.private_;

import android.content.Context;

import com.nornera.android.core.communication.AdsAuthentication;
import com.nornera.android.core.communication.AuthenticationBase;
import com.nornera.android.models.MapsAuthenticationToken;

/**
 * The app's ads and maps credentials, restored from storage on first use and then kept in memory
 * (with the maps access token).
 */
public final class ConfigProvider
{
    private static AuthenticationBase adsAuthentication;
    private static MapsAuthenticationToken mapsAuthentication;

    public static synchronized void setAuthentication(AuthenticationBase authentication)
    {
        adsAuthentication = authentication;
    }

    public static synchronized AuthenticationBase getAdsAuthentication(Context context)
    {
        if (adsAuthentication == null)
        {
            // Only the context passed on this first call is used; later calls ignore their context
            // argument.
            adsAuthentication = new AdsAuthentication(context);
        }
        return adsAuthentication;
    }

    public static synchronized MapsAuthenticationToken getMapsAuthentication(Context context)
    {
        if (mapsAuthentication == null)
        {
            mapsAuthentication = new MapsAuthenticationToken(context);
        }
        return mapsAuthentication;
    }

    public static String getAppId(Context context)
    {
        return getAdsAuthentication(context).getAppId();
    }
}
