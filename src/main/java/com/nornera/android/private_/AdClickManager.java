package com.nornera.android.private_;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.nornera.android.ads.core.AdRequestHelper;
import com.nornera.android.ads.core.ClickUrls;
import com.nornera.android.log.AdsAnalyticsLogger;
import com.nornera.android.log.ErrorReporter;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.models.Advertisement;
import com.nornera.android.private_.DevModeChecker.ErrorCategory;
import com.nornera.android.resources.exception.NorneRaException;
import com.nornera.android.resources.exception.NotFoundException;

import java.util.concurrent.TimeUnit;

/**
 * Manages the click and back notification registrations.
 */
public class AdClickManager {

    private final static String logTag = LogTagUtils.getTag(AdClickManager.class);
    protected long lastClickTime;
    private Advertisement advertisement;
    private ClickUrls clickUrls;

    /**
     * Constructs an AdClickManager instance.
     *
     * @param advertisement The clicked advertisement.
     * @param clickUrls     The click urls of the advertisement.
     */
    public AdClickManager(Advertisement advertisement, ClickUrls clickUrls) {
        this.advertisement = advertisement;
        this.clickUrls = clickUrls;
    }

    /**
     * Gets the click urls.
     *
     * @return the click urls.
     */
    public ClickUrls getClickUrls() {
        return clickUrls;
    }

    /**
     * Notifies the click count with a null callback.
     *
     * @param context Context used to access resources.
     * @see #registerClick(Context, ResultListener)
     */
    public void registerClick(final Context context) {
        registerClick(context, null);
    }

    /**
     * Notifies the click url.
     *
     * @param context  The Android context used to access resources.
     * @param callback The callback to notify.
     */
    public void registerClick(final Context context, @Nullable final ResultListener<Void> callback) {
        try {
            // Recorded before the request is sent, so a back-to-app call made before the response
            // arrives still measures from the click. Zero means no click yet, and
            // backToApplication refuses to send while it stays zero.
            lastClickTime = SystemClock.elapsedRealtime();
            AdRequestHelper.sendRequest(context, advertisement.getClickCountUrl(), new ResultListener<Void>() {

                @Override
                public void onError(final NorneRaException exception) {
                    // Only a NotFoundException goes to the error reporter. Every error is still
                    // logged to analytics and passed on to the caller.
                    if (exception instanceof NotFoundException) {
                        ErrorReporter.reportError(logTag, exception, ErrorCategory.ADS, true);
                    }
                    AdsAnalyticsLogger.getInstance(context).logClickError(advertisement.getShownTime(), exception);
                    if (callback != null) {
                        callback.onError(exception);
                    }
                }

                @Override
                public void onSuccess(Void result) {
                    AdsAnalyticsLogger.getInstance(context).logClick(advertisement.getShownTime());
                    // Geofences are synced only after the click request succeeds; a failed click
                    // registers none.
                    AdGeofenceManager.registerGeofences(context, advertisement);
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }

            });
        } catch (Throwable e) {
            ErrorReporter.reportError(logTag, e, ErrorCategory.ADS, true);
            if (callback != null) {
                callback.onError(new NotFoundException(e));
            }
        }
    }

    /**
     * Stores the state inside a bundle.
     *
     * @param outState The bundle used to store the state information.
     */
    public void saveState(@NonNull final Bundle outState) {
        // These keys must match those read in restoreState. A rename on one side silently drops
        // that value on restore.
        outState.putSerializable("ClickedUrls", clickUrls);
        outState.putSerializable("Advertisement", advertisement);
        // The elapsedRealtime value counts from device boot. After a reboot, a restored value
        // gives a wrong duration.
        outState.putLong("LastClickTimestamp", lastClickTime);
    }

    /**
     * Notifies back to application at the server.
     */
    public void backToApplication(final Context context) {
        backToApplication(context, null);
    }

    /**
     * Notifies back to application at the server.
     */
    public void backToApplication(final Context context, @Nullable final ResultListener<Void> callback) {
        try {
            // A back-to-app request needs a recorded click. Without one the callback gets an error
            // and nothing is sent.
            if (lastClickTime == 0) {
                if (callback != null) {
                    callback.onError(new NorneRaException("Register a click before attempting to " +
                            "register backToApplication"));
                }
                return;
            }
            // Worked example: a click at 10000 ms and a return at 25000 ms gives a duration of
            // 15000 ms, which is sent with the request and logged as 15 seconds.
            final long clickDuration = SystemClock.elapsedRealtime() - lastClickTime;
            AdRequestHelper.sendRequestWithDuration(context, advertisement.getBaseUrl(), clickDuration, new ResultListener<Void>() {

                @Override
                public void onError(final NorneRaException exception) {
                    if (exception instanceof NotFoundException) {
                        ErrorReporter.reportError(logTag, exception, ErrorCategory.ADS, true);
                    }
                    AdsAnalyticsLogger.getInstance(context).logBackToAppError(advertisement.getShownTime(), exception);
                    if (callback != null) {
                        callback.onError(exception);
                    }
                }

                @Override
                public void onSuccess(final Void result) {
                    AdsAnalyticsLogger.getInstance(context).logBackToApp(advertisement.getShownTime(), TimeUnit.MILLISECONDS.toSeconds(clickDuration));
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }

            });
        } catch (Throwable e) {
            ErrorReporter.reportError(logTag, e, ErrorCategory.ADS, true);
            if (callback != null) {
                callback.onError(new NotFoundException(e));
            }
        }
    }

    /**
     * Restores the state using a bundle.
     *
     * @param savedInstanceState The bundle used to store the state information.
     */
    public void restoreState(@Nullable final Bundle savedInstanceState) {
        // A missing bundle or missing key leaves the field's current value as it is, so the state
        // set by the constructor survives a partial bundle.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("Advertisement")) {
                advertisement = (Advertisement) savedInstanceState.getSerializable("Advertisement");
            }
            if (savedInstanceState.containsKey("ClickedUrls")) {
                clickUrls = (ClickUrls) savedInstanceState.getSerializable("ClickedUrls");
            }
            if (savedInstanceState.containsKey("LastClickTimestamp")) {
                lastClickTime = savedInstanceState.getLong("LastClickTimestamp");
            }
        }
    }

    /**
     * Equality and hash use the ad and click urls only. The last click time is ignored, so two
     * managers with different click times compare equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdClickManager that = (AdClickManager) o;

        if (advertisement != null ? !advertisement.equals(that.advertisement) : that.advertisement != null)
            return false;
        return !(clickUrls != null ? !clickUrls.equals(that.clickUrls) : that.clickUrls != null);
    }

    @Override
    public int hashCode() {
        int result = clickUrls != null ? clickUrls.hashCode() : 0;
        result = 31 * result + (advertisement != null ? advertisement.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "{ad: " + advertisement + ", adClickUrls: " + getClickUrls() + "}";
    }
}
