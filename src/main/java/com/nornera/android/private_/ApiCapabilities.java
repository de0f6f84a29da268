/*
 * Reports which device features an ad may use: calendar, inline video, storing pictures, dialing
 * and SMS. The first call that can obtain a Context stores the results in a static map. Until
 * then, getCapabilities returns null. Once the map is built, later calls return that same map even
 * for a different activity or view, so the inline-video entry reflects the first view passed.
 */
package com.nornera.android.private_;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.nornera.android.profile.DeepLinkResolver;

import java.util.HashMap;

/**
 * Device capabilities available to ads.
 */
public final class ApiCapabilities
{

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean isInlineVideoSupported(Activity activity, View adView)
    {
        // Below API 12, or without both an activity and a view, inline video is reported as
        // unsupported.
        if (activity != null && adView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
        {
            View view = adView;
            // Walks up from the ad view while each view is hardware accelerated. Any view that is
            // not accelerated ends the loop with false. At the root view, whose parent is not a
            // View, the window's FLAG_HARDWARE_ACCELERATED decides the result.
            while (view.isHardwareAccelerated())
            {
                if (!(view.getParent() instanceof View))
                {
                    // If this is the root view, then check for the FLAG_HARDWARE_ACCELERATED in window attributes
                    if (activity.getWindow() != null &&
                            FlagUtils.hasFlag(activity.getWindow().getAttributes().flags, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED))
                    {
                        return true;
                    }
                    break;
                }
                view = (View) view.getParent();
            }
        }
        return false;
    }

    public static boolean isCalendarSupported(Context context)
    {
        return DeviceSupport.isSupported(context);
    }

    public static HashMap<Capability, Boolean> getCapabilities(Activity activity, View adView)
    {
        if (capabilitiesCache == null)
        {
            // The activity is preferred as the Context, and the view's context is the fallback.
            Context context = activity == null ? (adView == null ? null : adView.getContext()) : activity;
            if (context != null)
            {
                capabilitiesCache = new HashMap<>(Capability.values().length);
                capabilitiesCache.put(Capability.CALENDAR, isCalendarSupported(context));
                capabilitiesCache.put(Capability.INLINE_VIDEO, isInlineVideoSupported(activity, adView));
                capabilitiesCache.put(Capability.STORE_PICTURE, isStorePictureSupported(context));
                capabilitiesCache.put(Capability.TEL, isTelSupported(context));
                capabilitiesCache.put(Capability.SMS, isSmsSupported(context));
            }
        }
        return capabilitiesCache;
    }

    public static boolean isStorePictureSupported(Context context)
    {
        return ImageDownloader.canStorePicture(context);
    }

    public static boolean isTelSupported(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // A bare "tel:" URI is enough to ask whether any app can handle dialing.
        intent.setData(Uri.parse("tel:"));
        return DeepLinkResolver.canHandleIntent(context, intent);
    }

    public static boolean isSmsSupported(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("sms:"));
        return DeepLinkResolver.canHandleIntent(context, intent);
    }

    private static HashMap<Capability, Boolean> capabilitiesCache;

}
