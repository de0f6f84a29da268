package com.nornera.android.profile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.URLUtil;

import com.nornera.android.private_.PlayServicesHelper;

/**
 * Identifies the device and tells what it can open.
 */
public final class DeepLinkResolver
{
    public static final String osVersion = Build.VERSION.RELEASE;
    public static final String deviceModel = Build.MODEL;
    public static final String deviceManufacturer = Build.MANUFACTURER;

    /**
     * The device's Android id.
     */
    public static String getDeviceId(Context context)
    {
        // Can be null; DeviceInfoProvider then leaves the field out.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The advertising id, or null when Play Services gives none. Not for the main thread.
     */
    public static String getMadId(Context context)
    {
        return PlayServicesHelper.getAdvertisingId(context);
    }

    /**
     * True when an app on the device opens this link. Web links are left to the SDK's browser.
     */
    public static boolean canResolve(Context context, String url)
    {
        // A null url gives false. http and https links always give false, so only other schemes
        // are checked against installed apps.
        return url != null && !URLUtil.isNetworkUrl(url)
                && canHandleIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static boolean canHandleIntent(Context context, Intent intent)
    {
        // A null result means no activity takes the intent; starting it anyway would throw
        // ActivityNotFoundException.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
