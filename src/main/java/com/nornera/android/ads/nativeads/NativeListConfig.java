package com.nornera.android.ads.nativeads;

import com.nornera.android.ads.core.AdConfig;

import org.json.JSONObject;

/**
 * The config of a native ad response that asked for the placement of ads in a list.
 */
public class NativeListConfig extends AdConfig
{
    /**
     * The json is the config part of a native list response.
     */
    public NativeListConfig(JSONObject json)
    {
    }
}
