package com.nornera.android.ads.core;

import android.content.Context;
import android.os.SystemClock;

import com.nornera.android.ads.AdError;
import com.nornera.android.exception.InvalidAndroidSDKVersion;
import com.nornera.android.log.AdsAnalyticsLogger;
import com.nornera.android.models.Advertisement;
import com.nornera.android.private_.AdRequestParams;
import com.nornera.android.private_.NetworkUnavailableException;
import com.nornera.android.private_.RequestTimeoutException;
import com.nornera.android.private_.ResultListener;
import com.nornera.android.private_.TaskScheduler;
import com.nornera.android.private_.UnauthorizedException;
import com.nornera.android.resources.exception.NorneRaException;

import java.util.concurrent.TimeUnit;

/**
 * Requests ads for the ad views and logs each request's analytics, under the time the request
 * started (the ad's shown time, its placement id).
 */
public final class AdLoader
{
    /**
     * Hears how an ad view shows one ad: onStart, then onLoaded or onError, then onEnd.
     */
    public interface Callback
    {
        void onStart();

        void onError(AdError error);

        void onLoaded(Advertisement ad);

        void onEnd();

        boolean isImpressed(Advertisement ad);
    }

    /**
     * Hears the answer to one ad request, on the main thread.
     */
    public interface Listener
    {
        void onAdReceived(Advertisement ad);

        void onAdFailed(AdError error);
    }

    public static void requestAd(final Context context, final AdRequestParams params, final Listener listener)
    {
        // The wall-clock time at the start is this request's id in every analytics entry, and
        // later the ad's shown time.
        final long placementId = System.currentTimeMillis();
        // Elapsed realtime, not the wall clock, measures the duration, so a clock change during
        // the request does not skew it.
        final long start = SystemClock.elapsedRealtime();
        final AdsAnalyticsLogger logger = AdsAnalyticsLogger.getInstance(context);
        logger.logConnection(placementId);
        logger.logAdType(placementId, params.getAdType().getValue());
        logger.logRequestAgent(placementId, params.getRequestAgent());
        AdRequestHelper.requestAd(context, params, new ResultListener<Advertisement>()
        {
            @Override
            public void onSuccess(final Advertisement ad)
            {
                // Whole seconds, truncated: a request of 1999 ms is logged as 1 second.
                long seconds = TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime() - start);
                // A null ad is the server having none to give; it is logged and reported as
                // NO_FILL, not as an internal error.
                if (ad == null)
                {
                    logger.logError(placementId, AdError.NO_FILL, "No ad to show", seconds);
                    notifyFailure(listener, AdError.NO_FILL);
                    return;
                }
                ad.setShownTime(placementId);
                logger.logCrId(placementId, ad.getCrId());
                logger.logDuration(placementId, seconds);
                // The listener is always called on the main thread, for an ad as for a failure.
                TaskScheduler.runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onAdReceived(ad);
                    }
                });
            }

            @Override
            public void onError(NorneRaException exception)
            {
                AdError error = getError(exception);
                logger.logError(placementId, error, exception,
                        TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime() - start));
                notifyFailure(listener, error);
            }
        });
    }

    private static void notifyFailure(final Listener listener, final AdError error)
    {
        TaskScheduler.runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onAdFailed(error);
            }
        });
    }

    /**
     * Known request failures map to their own AdError; any other throwable becomes INTERNAL_ERROR.
     */
    private static AdError getError(Throwable exception)
    {
        if (exception instanceof UnauthorizedException)
        {
            return AdError.UNAUTHORIZED;
        }
        if (exception instanceof InvalidAndroidSDKVersion)
        {
            return AdError.INVALID_SDK_VERSION;
        }
        if (exception instanceof RequestTimeoutException)
        {
            return AdError.TIMEOUT;
        }
        if (exception instanceof NetworkUnavailableException)
        {
            return AdError.NETWORK_NOT_AVAILABLE;
        }
        return AdError.INTERNAL_ERROR;
    }
}
