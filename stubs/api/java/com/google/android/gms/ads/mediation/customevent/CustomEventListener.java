// Stand-in for the Google Mobile Ads SDK's CustomEventListener, which no registry here serves: what
// a custom event tells the SDK of its ad.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventListener {
    void onAdClicked();

    void onAdClosed();

    /** 0 internal error, 1 invalid request, 2 network error, 3 no fill. */
    void onAdFailedToLoad(int errorCode);

    void onAdLeftApplication();

    void onAdOpened();
}
