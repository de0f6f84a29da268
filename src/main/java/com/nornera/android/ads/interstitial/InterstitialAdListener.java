package com.nornera.android.ads.interstitial;

import com.nornera.android.ads.AdError;

/**
 * Hears what happens to an {@link InterstitialAd}. Called on the main thread.
 */
public interface InterstitialAdListener
{
    /**
     * Called once the ad's view has loaded; show() can then open it.
     */
    void onAdReady(InterstitialAd interstitialAd);

    void onAdError(InterstitialAd interstitialAd, AdError error);

    void onAdOpened(InterstitialAd interstitialAd);

    /**
     * Called after the ad is released; call loadAd again to show another.
     */
    void onAdClosed(InterstitialAd interstitialAd);

    /**
     * The ad was clicked and its content opened outside the app's screen.
     */
    void onAdLeftApplication(InterstitialAd interstitialAd);
}
