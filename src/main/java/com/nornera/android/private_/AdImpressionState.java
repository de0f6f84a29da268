/*
 * Tracks one ad's impression progress. resume and pause add visible time using
 * SystemClock.uptimeMillis, with startTime 0 meaning the clock is not running. start registers the
 * impression through AdRegistrar once only, and stop logs how long the ad was visible in whole
 * seconds. After release the ad and registrar are gone, so start and stop do nothing.
 */
package com.nornera.android.private_;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.nornera.android.log.AdsAnalyticsLogger;
import com.nornera.android.models.Advertisement;

import java.util.concurrent.TimeUnit;

/**
 * Keep the state of an individual ad tracking: the AdRegistrar instance, the minimum visible
 * percentage to consider the ad impressed and the minimum duration that the ad should be visible
 * on the screen.
 */
public class AdImpressionState
{

    @Nullable
    private Advertisement ad;
    private int minDuration;
    private int minVisiblePercent;
    @Nullable
    private AdRegistrar tracker;
    private long elapsedTime;
    private long startTime;
    private boolean started;


    public AdImpressionState( @NonNull  Advertisement ad, int minDuration, int minVisiblePercent)
    {
        this.ad = ad;
        this.minDuration = minDuration;
        this.minVisiblePercent = minVisiblePercent;
        this.elapsedTime = 0;
        this.startTime = 0;
        this.started = false;
        this.tracker = new AdRegistrar(ad);
    }

    public Advertisement getAd() { return ad; }

    /**
     * The started flag makes registration happen at most once; after release the null tracker
     * blocks it for good.
     */
    public void start( @NonNull Context context)
    {
        if((!started) && (tracker != null))
        {
            tracker.register(context);
            started = true;
        }
    }

    public int getMinVisiblePercent() { return minVisiblePercent; }

    /**
     * Logs only for an impression that was started; elapsed time is truncated, e.g. 1,999 ms logs
     * as 1 s. No state is reset here.
     */
    public void stop(@Nullable Context context)
    {
        if(started && (ad != null) && (context != null))
        {
            AdsAnalyticsLogger.getInstance(context).logImpressionDuration(ad.getShownTime(), TimeUnit.MILLISECONDS.toSeconds(elapsedTime));
        }
    }

    public int getMinDuration() { return minDuration; }

    public long getElapsedTime() { return elapsedTime; }

    /**
     * If the clock is already running, the time since the last call is added before restarting it.
     * Example: resume at 1,000 then at 1,200 gives elapsed 200 and startTime 1,200; the first
     * resume only sets startTime.
     */
    public void resume()
    {
        long uptime = SystemClock.uptimeMillis();
        if (startTime > 0)
        {
            elapsedTime += uptime - startTime;
        }
        startTime = uptime;
    }

    /**
     * Before an impression is started, a pause throws away the accumulated time. The minimum
     * duration must therefore be reached in one unbroken visible stretch.
     */
    public void pause()
    {
        if (startTime > 0)
        {
            elapsedTime += SystemClock.uptimeMillis() - startTime;
        }
        startTime = 0;
        if (!started)
        {
            elapsedTime = 0;
        }
    }

    public boolean isStarted() { return started; }

    public void release()
    {
        ad = null;
        tracker = null;
    }
}
