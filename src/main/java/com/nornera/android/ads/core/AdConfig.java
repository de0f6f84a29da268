package com.nornera.android.ads.core;

/**
 * The "config" object that an ad response may carry.
 */
public abstract class AdConfig
{
}
