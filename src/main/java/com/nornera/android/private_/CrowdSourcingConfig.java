/*
 * Crowd sourcing settings stored as a remote config and fetched from the crowd sourcing endpoint.
 * resetDefaults puts each field back to a built-in value, and the server response then overrides
 * whatever keys it carries. Durations are in milliseconds; a few getters expose some of the
 * values.
 */
package com.nornera.android.private_;

import android.content.Context;

import com.nornera.android.core.communication.ApiEndpoints;
import com.nornera.android.models.util.JsonModel.JsonField;

import java.util.concurrent.TimeUnit;

public class CrowdSourcingConfig extends AbstractConfig
{
    /**
     * Defaults in ms: 1 day = 86,400,000; 30 min = 1,800,000; 6 h = 21,600,000; 1 h = 3,600,000;
     * 10 min = 600,000.
     */
    private static final long DEFAULT_UPDATE_INTERVAL = TimeUnit.DAYS.toMillis(1);
    private static final long DEFAULT_ACTIVE_TIME = TimeUnit.MINUTES.toMillis(30);
    private static final long DEFAULT_INACTIVE_TIME = TimeUnit.HOURS.toMillis(6);
    private static final long DEFAULT_TRANSMISSION_TENTATIVE_TIME = TimeUnit.HOURS.toMillis(1);
    private static final long DEFAULT_MAX_TIME_WITHOUT_RETAIL = TimeUnit.MINUTES.toMillis(10);
    private static final long DEFAULT_MIN_COLLECT_TIME = TimeUnit.DAYS.toMillis(1);

    /**
     * Uses the same JSON key as the inherited selfUpdateInterval field.
     */
    @JsonField(key = "self_update_time")
    private long crowdSelfUpdateTime;

    @JsonField(key = "active_time")
    private long activeTime;
    @JsonField(key = "inactive_time")
    private long inactiveTime;
    @JsonField(key = "max_transference_over_3g")
    private long maxTransferenceOver3G;
    @JsonField(key = "max_log_storage")
    private long maxLogStorage;
    @JsonField(key = "max_wifi_info_storage")
    private long maxWifiInfoStorage;
    @JsonField(key = "time_between_transmission_tentatives")
    private long timeBetweenTransmissionTentatives;
    @JsonField(key = "max_time_without_retail")
    private long maxTimeWithoutRetail;
    @JsonField(key = "min_collect_time")
    private long minCollectTime;
    @JsonField(key = "min_footprints_in_segment")
    private int minFootprintsInSegment;
    @JsonField(key = "max_secs_between_steps")
    private double maxSecsBetweenSteps;
    @JsonField(key = "max_distance_between_scans")
    private double maxDistanceBetweenScans;


    protected CrowdSourcingConfig(Context context)
    {
        // Version 0 is the persistent model version given to AbstractConfig.
        super(context, 0);
    }

    @Override
    protected void resetDefaults()
    {
        // Only this class's field is reset; the inherited selfUpdateInterval is not touched, so it
        // keeps its last parsed or initial value.
        crowdSelfUpdateTime = DEFAULT_UPDATE_INTERVAL;
        activeTime = DEFAULT_ACTIVE_TIME;
        inactiveTime = DEFAULT_INACTIVE_TIME;
        // Evaluates to 30,720; the next two are 1,048,576 and 65,536.
        maxTransferenceOver3G = 30 * 1024L;
        maxLogStorage = 1024L * 1024L;
        maxWifiInfoStorage = 64 * 1024L;
        minCollectTime = DEFAULT_MIN_COLLECT_TIME;
        timeBetweenTransmissionTentatives = DEFAULT_TRANSMISSION_TENTATIVE_TIME;
        // Segment thresholds: 3 footprints, 10 s between steps, and 30 for scan distance.
        minFootprintsInSegment = 3;
        maxSecsBetweenSteps = 10;
        maxDistanceBetweenScans = 30;
        maxTimeWithoutRetail = DEFAULT_MAX_TIME_WITHOUT_RETAIL;
    }

    @Override
    public RequestConfig getCommunicationConfig()
    {
        // Tells the base class's refresh which request settings to use for fetching this config.
        return ApiEndpoints.getCrowdsourcingConfig();
    }

    public long getActiveTime()
    {
        return activeTime;
    }

    public long getInactiveTime()
    {
        return inactiveTime;
    }

    public long getMaxTransferenceOver3G()
    {
        return maxTransferenceOver3G;
    }

    public long getMaxLogStorage()
    {
        return maxLogStorage;
    }

    @Override
    public String getUniqueName()
    {
        // Not the class name; it must stay different from the names of the other configs.
        return "CrowdConfig";
    }

    public long getTimeBetweenTransmissionTentatives()
    {
        return timeBetweenTransmissionTentatives;
    }

    /**
     * Left empty, so a stored version other than 0 gets no conversion in this class.
     */
    @Override
    protected void onUpgrade(int storedVersion, String json)
    {

    }

    @Override
    protected void onDowngrade(int storedVersion, String json)
    {

    }

    public long getMinCollectTime()
    {
        return minCollectTime;
    }

    @Override
    public String toString()
    {
        // Labels keep an m prefix that the field names do not have.
        return "CrowdSourcingConfig{" +
                "mSelfUpdateTime=" + crowdSelfUpdateTime +
                ", mActiveTime=" + activeTime +
                ", mInactiveTime=" + inactiveTime +
                ", mMaxTransferenceOver3G=" + maxTransferenceOver3G +
                ", mMaxLogStorage=" + maxLogStorage +
                ", mMaxWifiInfoStorage=" + maxWifiInfoStorage +
                ", mTimeBetweenTransmissionTentatives=" + timeBetweenTransmissionTentatives +
                ", mMaxTimeWithoutRetail=" + maxTimeWithoutRetail +
                ", mMinCollectTime=" + minCollectTime +
                ", mMinFootprintsInSegment=" + minFootprintsInSegment +
                ", mMaxSecsBetweenSteps=" + maxSecsBetweenSteps +
                ", mMaxDistanceBetweenScans=" + maxDistanceBetweenScans +
                '}';
    }
}
