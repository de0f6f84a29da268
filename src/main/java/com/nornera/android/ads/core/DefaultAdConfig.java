package com.nornera.android.ads.core;

import org.json.JSONObject;

/**
 * The config of a banner or native ad response.
 */
public class DefaultAdConfig extends AdConfig
{
    /**
     * The JSON is not read; this config adds nothing to AdConfig.
     */
    public DefaultAdConfig(JSONObject json)
    {
    }
}
