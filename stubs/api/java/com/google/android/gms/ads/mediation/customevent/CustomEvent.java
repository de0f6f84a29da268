// Stand-in for the Google Mobile Ads SDK's CustomEvent, which no registry here serves: what the SDK
// tells a custom event of its host's life.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEvent {
    void onDestroy();

    void onPause();

    void onResume();
}
