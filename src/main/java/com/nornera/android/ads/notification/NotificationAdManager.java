package com.nornera.android.ads.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.nornera.android.R;
import com.nornera.android.ads.AdActivity;
import com.nornera.android.ads.AdError;
import com.nornera.android.ads.AdType;
import com.nornera.android.ads.core.AdLoader;
import com.nornera.android.ads.core.ClickUrls;
import com.nornera.android.location.LocationServiceController;
import com.nornera.android.log.ErrorReporter;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.log.NorneRaLogger;
import com.nornera.android.models.Advertisement;
import com.nornera.android.models.LocationResult;
import com.nornera.android.models.RichMediaAdvertisement;
import com.nornera.android.private_.AdRegistrar;
import com.nornera.android.private_.AdRequestParams;
import com.nornera.android.private_.AdVisitTrackerPrefs;
import com.nornera.android.private_.DevModeChecker;
import com.nornera.android.private_.ManifestValidator;

import org.json.JSONObject;

/**
 * Notification ads. While they are enabled, a location request of the location service that
 * carries the advertisement flag also asks the ads server for a notification ad at that location,
 * with the app's stored request. Each received ad is kept by its id and posted as an Android
 * notification, whose tap opens the ad through the SDK activity's click path.
 */
public final class NotificationAdManager
{
    private static final String TAG = LogTagUtils.getTag(NotificationAdManager.class);
    /**
     * The channel id identifies the channel and the user's settings for it on Android O and later;
     * a new id makes a new channel.
     */
    private static final String CHANNEL_ID = "in.ubee.api.notification";
    /**
     * All notifications share this id and are told apart by their tag, the ad id.
     */
    private static final int NOTIFICATION_ID = 1;

    private final Context context;

    private NotificationAdManager(Context context)
    {
        this.context = context;
    }

    /**
     * The manager holds no state of its own (the ads are kept in preferences), so each call gets
     * one for the app's context.
     */
    public static NotificationAdManager getInstance(Context context)
    {
        return new NotificationAdManager(context.getApplicationContext());
    }

    /**
     * Enabling also asks the location service for a location to request an ad with.
     */
    public static void setEnabled(Context context, boolean enabled)
    {
        AdVisitTrackerPrefs.setEnabled(context, enabled);
        if (enabled)
        {
            LocationServiceController.requestAdvertisement(context);
        }
    }

    public static boolean isEnabled(Context context)
    {
        return AdVisitTrackerPrefs.isEnabled(context);
    }

    /**
     * A null request clears the targeting.
     */
    public static void setRequest(Context context, NotificationAdRequest request)
    {
        (request != null ? request : new NotificationAdRequest()).save(context);
    }

    /**
     * Requests a notification ad at the given location, when notification ads are enabled.
     */
    public void requestAd(LocationResult location)
    {
        // While disabled, no request is made and nothing is stored.
        if (!isEnabled(context))
        {
            return;
        }
        // Restored each time, so the targeting last given to setRequest applies to this request.
        NotificationAdRequest request = new NotificationAdRequest();
        request.restore(context);
        AdRequestParams params = new AdRequestParams(AdType.NOTIFICATION, request.toAdRequest());
        params.setExtras(location);
        AdLoader.requestAd(context, params, new AdLoader.Listener()
        {
            @Override
            public void onAdReceived(Advertisement ad)
            {
                // Stored before it is posted, so getNotification, showNotification and
                // discardNotification find it by id. An ad with a repeated id overwrites the
                // earlier one.
                getAds().edit().putString(ad.getId(), ad.parseToJSON().toString()).apply();
                // A notification request must yield a RichMediaAdvertisement; any other type
                // throws ClassCastException here.
                show((RichMediaAdvertisement) ad);
            }

            @Override
            public void onAdFailed(AdError error)
            {
                NorneRaLogger.logInfo("No notification ad received: " + error);
            }
        });
    }

    public NotificationAdResponse getNotification(String id)
    {
        RichMediaAdvertisement ad = getAd(id);
        return ad != null ? new NotificationAdResponse(ad) : null;
    }

    public void showNotification(String id)
    {
        RichMediaAdvertisement ad = getAd(id);
        if (ad != null)
        {
            // Posting again replaces the notification with the same tag and counts another
            // impression.
            show(ad);
        }
        else
        {
            NorneRaLogger.logWarning("No notification ad with the id " + id);
        }
    }

    /**
     * Removes the ad and its notification; false when no ad has this id.
     */
    public boolean discardNotification(String id)
    {
        // Checked first, so the result is false for an id that was never stored or is already
        // removed.
        if (!getAds().contains(id))
        {
            return false;
        }
        getAds().edit().remove(id).apply();
        // The tag is the ad id, as in show, so only this ad's notification is removed.
        getNotificationManager().cancel(id, NOTIFICATION_ID);
        return true;
    }

    /**
     * Posts the ad's notification and counts its impression.
     */
    private void show(RichMediaAdvertisement ad)
    {
        NotificationManager manager = getNotificationManager();
        Notification.Builder builder;
        // Channels exist from Android O; the older builder takes no channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Creating a channel that already exists only updates its name, so this runs safely on
            // every post.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.ilm_notification_ads), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(context);
        }
        int defaults = ad.isSoundEnabled() ? Notification.DEFAULT_SOUND : 0;
        // Vibration is added only when ManifestValidator reports the vibrate permission.
        if (ad.isVibrationEnabled() && ManifestValidator.hasVibratePermission(context))
        {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        // The id's hash is the request code, so each ad gets its own PendingIntent. With
        // FLAG_UPDATE_CURRENT a repost replaces its extras. Apps targeting Android 12 and later
        // must state mutability.
        PendingIntent click = PendingIntent.getActivity(context, ad.getId().hashCode(),
                AdActivity.createClickIntent(context, ad, ClickUrls.from(ad)),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // With auto cancel a tap removes the notification, but the stored ad stays until
        // discardNotification.
        builder.setSmallIcon(R.drawable.ilm_notification_ad)
                .setContentTitle(ad.getTitle())
                .setContentText(ad.getAdText())
                .setDefaults(defaults)
                .setAutoCancel(true)
                .setContentIntent(click);
        manager.notify(ad.getId(), NOTIFICATION_ID, builder.build());
        // The impression is counted after each post, including reposts.
        new AdRegistrar(ad).register(context);
    }

    private RichMediaAdvertisement getAd(String id)
    {
        // A missing id gives null here, and getAd returns null.
        String json = getAds().getString(id, null);
        try
        {
            return json != null ? new RichMediaAdvertisement(new JSONObject(json), AdType.NOTIFICATION) : null;
        }
        catch (Exception e)
        {
            ErrorReporter.reportError(TAG, e, DevModeChecker.ErrorCategory.ADS);
            return null;
        }
    }

    private NotificationManager getNotificationManager()
    {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private SharedPreferences getAds()
    {
        // Renaming this file leaves the ads stored under the old name unread.
        return context.getSharedPreferences("in.ubee.api.notification.NotificationAds", Context.MODE_PRIVATE);
    }
}
