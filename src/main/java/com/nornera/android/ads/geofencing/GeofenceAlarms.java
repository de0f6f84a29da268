package com.nornera.android.ads.geofencing;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.nornera.android.NorneRaReceiver;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.private_.AppContext;

/**
 * Helper class for the alarms used by the Geofencing functionalities.
 *
 */
public class GeofenceAlarms
{

    // ===========================================================
    // Constants
    // ===========================================================

    private static final String LOG_TAG = LogTagUtils.getTag(GeofenceAlarms.class);

    // ===========================================================
    // Fields
    // ===========================================================

    // Singleton.
    private static GeofenceAlarms instance;

    // ===========================================================
    // Constructor
    // ===========================================================

    protected GeofenceAlarms(Context context)
    {
        // Initialises the shared app context, which every later call reads through
        // AppContext.getContext().
        AppContext.initialize(context);
    }

    // ===========================================================
    // Getters & Setters
    // ===========================================================

    /**
     * Gets the current PendingIntent
     *
     * @param context
     * @param type    Alarm type
     * @return PendingIntent already build
     */
    public static PendingIntent getPendingIntent(Context context, int type)
    {
        return getInstance(context).createPendingIntent(type, null);
    }

    // ===========================================================
    // Methods
    // ===========================================================

    public static void cancelAll(Context context)
    {
        getInstance(context).cancelAllAlarms();
    }

    /**
     * Schedule an Alarm
     *
     * @param context
     * @param type
     * @param alarmTimestamp Needs to be the absolute time and not the elapsed time from boot
     * @return flag indicating if alarm has been set
     */
    public static boolean scheduleAlarm(Context context, int type, long alarmTimestamp)
    {
        return getInstance(context).setAlarm(type, alarmTimestamp, null);
    }

    /**
     * Lazy singleton; synchronized so concurrent first calls create only one instance. The first
     * caller's context is the one kept.
     */
    public synchronized static GeofenceAlarms getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new GeofenceAlarms(context);
        }
        return instance;
    }

    public static void cancelAlarm(Context context, int type)
    {
        getInstance(context).cancelPendingAlarm(type);
    }

    // Maps an alarm type (0 to 3) to its broadcast action
    protected static String getAction(int type)
    {
        // An unknown type yields a null action.
        switch (type)
        {
            case 0:
                return "nornera_oeuxanuioeaogiatohexmxqjng_geo_trans";
            case 1:
                return "nornera_qxbkneuicgkethkxenokxe_mac_exp";
            case 2:
                return "nornera_jkbxenxlcgxeukjkqjk_sleep";
            case 3:
                return "nornera_eutohioeideuoxoke9u_poll";
        }
        return null;
    }

    protected PendingIntent createPendingIntent(int type, Bundle extras)
    {
        return buildPendingIntent(type, extras, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected PendingIntent buildPendingIntent(int type, @Nullable Bundle extras, int flags)
    {
        Intent intent = new Intent(AppContext.getContext(), NorneRaReceiver.class);
        intent.setAction(getAction(type));
        if (extras != null)
        {
            intent.putExtras(extras);
        }
        // The type is also the request code, so each type has its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one. Play Services fills in the
        // extras of type 0, so only that one is mutable.
        flags |= type == 0 ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(AppContext.getContext(), type, intent, flags);
    }

    protected void cancelAllAlarms()
    {
        // Type 0 is not cancelled here.
        cancelAlarm(AppContext.getContext(), 3);
        cancelAlarm(AppContext.getContext(), 2);
        cancelAlarm(AppContext.getContext(), 1);
    }

    protected void cancelPendingAlarm(int type)
    {
        // Skips when no PendingIntent exists, so nothing is created just to cancel it.
        if (isAlarmSet(type))
        {
            PendingIntent intent = getPendingIntent(AppContext.getContext(), type);

            AlarmManager alarm = (AlarmManager) AppContext.getContext().getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(intent);// unschedule Alarm

            // Cancelling the PendingIntent too makes isAlarmSet report false afterwards.
            intent.cancel();// explicitly unset pending Intent
        }
    }

    protected boolean setAlarm(int type, long alarmTimestamp, Bundle extras)
    {
        long now = System.currentTimeMillis();
        // A timestamp equal to now still counts as due; a past timestamp cancels any alarm of that
        // type and returns false.
        boolean isDue = (alarmTimestamp - now) >= 0;
        if (isDue)
        {
            AlarmManager alarm = (AlarmManager) AppContext.getContext().getSystemService(Context.ALARM_SERVICE);
            // Wall-clock time that wakes the device, so the timestamp must be absolute.
            alarm.set(AlarmManager.RTC_WAKEUP, alarmTimestamp, createPendingIntent(type, extras));
        }
        else
        {
            cancelPendingAlarm(type);
        }
        return isDue;
    }

    protected boolean isAlarmSet(int type)
    {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, which makes this a
        // check that creates nothing.
        return buildPendingIntent(type, null, PendingIntent.FLAG_NO_CREATE) != null;
    }
}
