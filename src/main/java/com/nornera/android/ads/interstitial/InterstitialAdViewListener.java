package com.nornera.android.ads.interstitial;

import com.nornera.android.ads.AdError;

/**
 * Hears how an {@link InterstitialAdView} shows its ad: onStart, then onLoaded or onError, then
 * onEnd.
 */
public interface InterstitialAdViewListener
{
    void onStart(InterstitialAdView view);

    /**
     * Reported instead of onLoaded when the ad cannot be shown.
     */
    void onError(InterstitialAdView view, AdError error);

    void onLoaded(InterstitialAdView view);

    void onEnd(InterstitialAdView view);
}
