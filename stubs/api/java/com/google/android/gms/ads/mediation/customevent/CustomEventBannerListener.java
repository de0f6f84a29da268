// Stand-in for the Google Mobile Ads SDK's CustomEventBannerListener, which no registry here
// serves: hears a banner custom event, and gets the banner's view once it has loaded.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener extends CustomEventListener {
    void onAdLoaded(View view);
}
