/*
 * Remote config that takes its request settings from ApiEndpoints.getUserDataConfig and goes by
 * the name AnalyticsConfig.
 */
package com.nornera.android.private_;

import android.content.Context;

import com.nornera.android.core.communication.ApiEndpoints;

/**
 * Remote config read from user_data.conf. Only the refresh interval is read from it.
 */
public final class AnalyticsConfig extends AbstractConfig
{
    protected AnalyticsConfig(Context context)
    {
        super(context, 0);
    }

    @Override
    public RequestConfig getCommunicationConfig()
    {
        return ApiEndpoints.getUserDataConfig();
    }

    @Override
    protected void resetDefaults()
    {
        // On reset, only the inherited interval goes back to its default.
        selfUpdateInterval = DEFAULT_SELF_UPDATE_TIME;
    }

    @Override
    public String getUniqueName()
    {
        return "AnalyticsConfig";
    }

    /**
     * Both version hooks are empty, so stored data of another version is not migrated.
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
