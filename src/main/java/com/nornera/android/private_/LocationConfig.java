/*
 * Location request timing settings stored as a remote config and fetched from the location
 * endpoint. resetDefaults restores every field, including the inherited update interval, so any
 * key missing from a server response falls back to its default. Intervals are in milliseconds.
 */
package com.nornera.android.private_;

import android.content.Context;

import com.nornera.android.core.communication.ApiEndpoints;
import com.nornera.android.models.util.JsonModel.JsonField;

import java.util.concurrent.TimeUnit;

/**
 * Final, so its default values cannot be changed by overriding resetDefaults.
 */
public final class LocationConfig extends AbstractConfig
{
    /**
     * Defaults in ms: fine 10,000, coarse 180,000, after failures 3,600,000, retry 10,000, initial
     * fix 5,000.
     */
    private static final long DEFAULT_FINE_INTERVAL = TimeUnit.SECONDS.toMillis(10);
    private static final long DEFAULT_COARSE_INTERVAL = TimeUnit.MINUTES.toMillis(3);
    private static final long DEFAULT_FAILURE_INTERVAL = TimeUnit.HOURS.toMillis(1);
    private static final long DEFAULT_RETRY_INTERVAL = TimeUnit.SECONDS.toMillis(10);
    private static final long DEFAULT_INITIAL_FIX_TIMEOUT = TimeUnit.SECONDS.toMillis(5);

    @JsonField(key = "fine_location_interval")
    private long fineLocationInterval;

    @JsonField(key = "coarse_location_request_interval")
    private long coarseLocationRequestInterval;

    @JsonField(key = "location_interval_after_failures")
    private long locationIntervalAfterFailures;

    /**
     * Count of failures after which locationIntervalAfterFailures is meant to be used; the default
     * is 7.
     */
    @JsonField(key = "threshold_for_location_failures")
    private int thresholdForLocationFailures;

    /**
     * How long a location request waits for a Wi-Fi scan before it is answered without one.
     */
    @JsonField(key = "retry_interval")
    private long retryInterval;

    /**
     * How long a location request waits for a fix from the platform's providers.
     */
    @JsonField(key = "initial_fix_timeout")
    private long initialFixTimeout;


    protected LocationConfig(Context context)
    {
        super(context, 0);
    }

    @Override
    public RequestConfig getCommunicationConfig()
    {
        return ApiEndpoints.getLocationConfig();
    }

    @Override
    protected void resetDefaults()
    {
        // Unlike CrowdSourcingConfig, this also puts the inherited interval back to one day before
        // each parse.
        selfUpdateInterval = DEFAULT_SELF_UPDATE_TIME;
        fineLocationInterval = DEFAULT_FINE_INTERVAL;
        coarseLocationRequestInterval = DEFAULT_COARSE_INTERVAL;
        thresholdForLocationFailures = 7;
        locationIntervalAfterFailures = DEFAULT_FAILURE_INTERVAL;
        retryInterval = DEFAULT_RETRY_INTERVAL;
        initialFixTimeout = DEFAULT_INITIAL_FIX_TIMEOUT;
    }

    public long getRetryInterval()
    {
        return retryInterval;
    }

    public long getInitialFixTimeout()
    {
        return initialFixTimeout;
    }

    public int getThresholdForLocationFailures()
    {
        return thresholdForLocationFailures;
    }

    public long getLocationIntervalAfterFailures()
    {
        return locationIntervalAfterFailures;
    }

    public long getFineLocationInterval()
    {
        return fineLocationInterval;
    }

    public long getCoarseLocationRequestInterval()
    {
        return coarseLocationRequestInterval;
    }

    @Override
    public String getUniqueName()
    {
        return "LocationConfig";
    }

    /**
     * Empty, so a stored version other than 0 is not converted here.
     */
    @Override
    protected void onUpgrade(int storedVersion, String json)
    {

    }

    @Override
    protected void onDowngrade(int storedVersion, String json)
    {

    }
}
