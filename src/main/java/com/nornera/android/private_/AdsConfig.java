/*
 * Remote config that takes its request settings from ApiEndpoints.getScanConfig and goes by the
 * name AdsConfig.
 */
package com.nornera.android.private_;

import android.content.Context;

import com.nornera.android.core.communication.ApiEndpoints;

/**
 * Remote config read from scan.conf. Only the refresh interval is read from it.
 */
public final class AdsConfig extends AbstractConfig
{
    protected AdsConfig(Context context)
    {
        super(context, 0);
    }

    @Override
    public RequestConfig getCommunicationConfig()
    {
        return ApiEndpoints.getScanConfig();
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
        return "AdsConfig";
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
