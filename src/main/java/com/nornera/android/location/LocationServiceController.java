package com.nornera.android.location;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.nornera.android.NorneRaService;
import com.nornera.android.log.NorneRaLogger;
import com.nornera.android.private_.ConfigProvider;
import com.nornera.android.private_.LocationRequestRegistry;
import com.nornera.android.private_.PowerMode;

/**
 * Starts NorneRaService with its actions, and keeps whether the service may run its scheduled
 * scans.
 */
public final class LocationServiceController
{
    /**
     * The enabled flag lives in this preferences file.
     */
    private static final String PREFERENCES = "com.nornera.android.location.LocationServiceController";
    private static final String KEY_ENABLED = "enabled";

    private LocationServiceController()
    {
    }

    /**
     * Hands the app's credentials to the service, which then enables itself.
     */
    public static void start(Context context)
    {
        Intent intent = new Intent(context, NorneRaService.class).setAction("in.ubee.message.wifi_unavailable");
        // The service reads this extra from the intent; it carries the ads authentication, not the
        // maps one.
        intent.putExtra("in.ubee.service.authentication_token", ConfigProvider.getAdsAuthentication(context));
        send(context, intent);
    }

    public static void requestLocation(Context context)
    {
        send(context, new Intent(context, NorneRaService.class).setAction("in.ubee.service.request_location"));
    }

    /**
     * A location request whose result also asks for a notification ad.
     */
    public static void requestAdvertisement(Context context)
    {
        send(context, new Intent(context, NorneRaService.class).setAction("in.ubee.service.request_location")
                .putExtra("service.advertisement.request_message_tag", true));
    }

    public static void register(Context context, PowerMode mode)
    {
        Intent intent = new Intent(context, NorneRaService.class).setAction("in.ubee.service.location.register");
        // The enum travels as a Serializable extra.
        intent.putExtra("in.ubee.service.location.register_type", mode);
        send(context, intent);
    }

    /**
     * Requests cannot be answered when the service cannot start, as from the background on
     * newer Android versions.
     */
    private static void send(Context context, Intent intent)
    {
        // startService throws IllegalStateException when the app may not start a service. The
        // waiting requests then get UNAVAILABLE instead of no answer.
        try
        {
            context.startService(intent);
        }
        catch (IllegalStateException e)
        {
            NorneRaLogger.logWarningWithError("The location service could not be started", e);
            LocationRequestRegistry.onLocationError(LocationError.UNAVAILABLE);
        }
    }

    public static void enable(Context context)
    {
        // apply writes to disk asynchronously, but isEnabled in this process already sees the new
        // value.
        getPreferences(context).edit().putBoolean(KEY_ENABLED, true).apply();
    }

    public static void disable(Context context)
    {
        getPreferences(context).edit().putBoolean(KEY_ENABLED, false).apply();
    }

    public static boolean isEnabled(Context context)
    {
        // Defaults to false, so scheduled scans stay off until enable has been called.
        return getPreferences(context).getBoolean(KEY_ENABLED, false);
    }

    /**
     * The requests still waiting get no result from the stopped service.
     */
    public static void onServiceDestroyed(Context context)
    {
        LocationRequestRegistry.onLocationError(LocationError.UNAVAILABLE);
    }

    private static SharedPreferences getPreferences(Context context)
    {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
