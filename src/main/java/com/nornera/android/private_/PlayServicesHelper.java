/*
 * Answers questions about Google Play Services and caches each answer in static fields: whether
 * the services report themselves available, whether a given library class is present, the
 * advertising id and the limit-ad-tracking setting. Availability is probed through
 * ReflectionUtils. The advertising-id lookups call AdvertisingIdClient only after that probe and a
 * class check both succeed. The public lookups are synchronized on the class, so the first caller
 * does the work and later callers read the cached value.
 */
package com.nornera.android.private_;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.nornera.android.log.NorneRaLogger;
import com.nornera.android.log.LogTagUtils;

public final class PlayServicesHelper
{
    private static final String TAG = LogTagUtils.getTag(PlayServicesHelper.class);

    /**
     * Each Boolean field here is null until its first lookup and is never reset, so a failed
     * lookup stays failed for the life of the process.
     */
    private static Boolean playServicesAvailable;

    private static Boolean hasAdvertisingId;

    private static Boolean limitAdTracking;

    private static String advertisingId;

    /**
     * Helper method to retrieve an error message based on error code
     */
    public static String getErrorMessage(final int error)
    {

        // Codes without a case, such as 0 or 12, return the empty string. isPlayServicesAvailable
        // takes that as the signal to log the bare code.
        switch (error)
        {
            case 1:
                return "Service Missing";
            case 2:
                return "Service Version Update Required";
            case 3:
                return "Service Disabled";
            case 4:
                return "Sign in Required";
            case 5:
                return "Invalid Account";
            case 6:
                return "Resolution Required";
            case 7:
                return "Network Error";
            case 8:
                return "Internal Error";
            case 9:
                return "Service Invalid";
            case 10:
                return "Developer error";
            case 11:
                return "License check failed";
            case 13:
                return "Canceled";
            case 14:
                return "Timeout";
            case 15:
                return "Interrupted";
            case 16:
                return "API Unavailable";
            case 17:
                return "Sign in Failed";
            case 18:
                return "Service Updating";
        }

        return "";
    }

    /**
     * The first call invokes GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) by
     * reflection with a null target, as for a static method, and a result of 0 means available.
     * Any exception, including a missing class, caches false, and a null result is turned into
     * false in the finally block.
     */
    public static synchronized boolean isPlayServicesAvailable(final Context context)
    {
        if (playServicesAvailable == null)
        {
            CommonUtils.trace("GooglePlayServices isAvailable");
            Integer errorCode = null; // Used to display the error code in case of failure
            try
            {
                final Object result = new ReflectionUtils.ReflectionCallBuilder(null, "isGooglePlayServicesAvailable")
                        .forClass(Class.forName("com.google.android.gms.common.GooglePlayServicesUtil"))
                        .withArgument(Context.class, context)
                        .invoke();
                if (result != null)
                {
                    // A non-Integer result throws ClassCastException here, which the catch turns
                    // into false with errorCode still null.
                    errorCode = (Integer) result;
                    // 0 is the success result code
                    playServicesAvailable = (errorCode == 0);
                }
            }
            catch (Exception ignored)
            {
                playServicesAvailable = false;
            }
            finally
            {
                if (playServicesAvailable == null)
                {
                    playServicesAvailable = false;
                }
                // The reason is logged only on the first call, since later calls return the cached
                // value. It is the code with its text when known, or a hint about the missing
                // dependency when no code came back.
                if (!playServicesAvailable)
                {
                    // Log why Google Play Services is unavailable
                    if (errorCode != null)
                    {
                        final String message = getErrorMessage(errorCode);
                        if (message.length() > 0)
                        {
                            NorneRaLogger.logWarning("GooglePlayServices access error. GooglePlayServices isAvailable returned error code: " + errorCode + " (" + message + ")");
                        }
                        else
                        {
                            NorneRaLogger.logWarning("GooglePlayServices access error. GooglePlayServices isAvailable returned error code: " +
                                                         errorCode);
                        }
                    }
                    else
                    {
                        NorneRaLogger.logWarning(
                                "GooglePlayServices access error. Did you add the 'com.google.android.gms:play-services' dependency?");
                    }
                }
            }
        }
        return playServicesAvailable;
    }

    /**
     * Checks if Google Play Services is available and the desired library is available (given the full qualified
     * class name)
     *
     * @param context  Context for checking if GoogleServicesUtil is available
     * @param fqNClass Full Qualified Name to the library class
     *
     * @return <code>true</code> if Google Play Services library is available and the desired library
     */
    private static boolean isLibraryAvailable(final Context context, String fqNClass)
    {

        boolean isAvailable = false;
        if (isPlayServicesAvailable(context))
        {
            try
            {
                // Class.forName never returns null, so true means the class loaded, while
                // ClassNotFoundException leaves false.
                isAvailable = Class.forName(fqNClass) != null;
            }
            catch (ClassNotFoundException ignored)
            {
            }
        }
        return isAvailable;
    }

    /**
     * Not cached itself, but the Play Services probe it relies on is.
     */
    public static synchronized boolean isGeofenceAvailable(Context context)
    {
        return isLibraryAvailable(context, "com.google.android.gms.location.Geofence");
    }

    public static synchronized String getAdvertisingId(Context context)
    {
        // Runs once: if Play Services or the identifier class is missing, or the call throws, a
        // null id stays cached and later calls do not retry. AdvertisingIdClient throws when
        // called on the main thread, which here only logs a warning, so the id can be obtained
        // only from another thread. hasAdvertisingId records that the lookup has run.
        if (hasAdvertisingId == null)
        {
            if (isAdvertisingIdAvailable(context))
            {
                try
                {
                    advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                }
                catch (Exception ignored)
                {
                    NorneRaLogger.logWarning("GooglePlayServices access error: Unable to obtain AdvertisingIdClient.getAdvertisingIdInfo()");
                }
            }
            hasAdvertisingId = !CommonUtils.isEmpty(advertisingId);
        }
        return advertisingId;
    }

    public static synchronized boolean isLimitAdTrackingEnabled(Context context)
    {
        // Makes its own getAdvertisingIdInfo call rather than sharing the one in getAdvertisingId.
        // When the lookup is unavailable or fails, false is cached, so tracking is reported as not
        // limited.
        if (limitAdTracking == null)
        {
            if (isAdvertisingIdAvailable(context))
            {
                try
                {
                    limitAdTracking = AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled();
                }
                catch (Exception ignored)
                {
                    NorneRaLogger.logWarning("GooglePlayServices access error: Unable to obtain AdvertisingIdClient.getAdvertisingIdInfo()");
                }
            }
            if (limitAdTracking == null)
            {
                limitAdTracking = false;
            }
        }
        return limitAdTracking;
    }

    private static synchronized boolean isAdvertisingIdAvailable(Context context)
    {
        // Goes through isPlayServicesAvailable first, so the class check is skipped whenever that
        // probe has failed.
        return isLibraryAvailable(context, "com.google.android.gms.ads.identifier.AdvertisingIdClient");
    }

}
