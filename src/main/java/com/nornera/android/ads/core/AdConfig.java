package com.nornera.android.ads.core;

import org.json.JSONObject;

/**
 * The "config" object that an ad response may carry.
 */
public abstract class AdConfig
{
    private final JSONObject json;

    protected AdConfig(JSONObject json)
    {
        this.json = json;
    }

    public JSONObject getJson()
    {
        return json;
    }
}
