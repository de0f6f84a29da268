// Stand-in for the Google Mobile Ads SDK's CustomEventInterstitialListener, which no registry here
// serves: hears an interstitial custom event.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventInterstitialListener extends CustomEventListener {
    void onAdLoaded();
}
