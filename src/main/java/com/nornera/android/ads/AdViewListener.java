package com.nornera.android.ads;

/**
 * Hears what happens to the ad of an {@link AdView}. Called on the main thread.
 */
public interface AdViewListener
{
    /**
     * Called once the ad is in the view and its tracking has started.
     */
    void onAdViewReady(AdView adView);

    void onAdError(AdView adView, AdError error);

    /**
     * The ad was clicked and its content opened outside the app's screen.
     */
    void onAdLeftApplication(AdView adView);
}
