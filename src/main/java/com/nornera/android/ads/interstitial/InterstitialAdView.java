/*
 * Shows an interstitial ad in a translucent full-view container with closing enabled, loads an
 * Advertisement through the inherited loadFrom and passes each loader callback on to an optional
 * listener. When the ad loads, viewability tracking starts for it, and the same tracker answers
 * the loader's impression check. destroy clears the tracker before the base teardown.
 */
package com.nornera.android.ads.interstitial;

import android.content.Context;

import com.nornera.android.R;
import com.nornera.android.ads.AdError;
import com.nornera.android.ads.core.AdContentView;
import com.nornera.android.ads.core.AdLoader;
import com.nornera.android.models.Advertisement;
import com.nornera.android.private_.AdViewabilityTracker;

/**
 * Extends {@link AdContentView}.
 */
public class InterstitialAdView extends AdContentView {

    private InterstitialAdViewListener listener;
    private AdViewabilityTracker viewabilityTracker;

    /**
     * Sets up the interstitial ad view that will be responsible to
     * load the ad and also control events to the delegate.
     */
    public InterstitialAdView(Context context) {
        super(context);

        this.setBackgroundResource(R.color.ilm_black_translucent);
        this.setCloseEnabled(true);
        // Each view owns its own tracker; subclasses can swap it through setViewabilityTracker.
        this.viewabilityTracker = new AdViewabilityTracker();
    }

    /**
     * Call to load an ad inside the view.
     *
     * @param ad to load.
     */
    public void loadAd(Advertisement ad) {
        // The anonymous callback reads listener and viewabilityTracker when each event fires, so a
        // listener set, or a tracker replaced, after loadAd still applies to later events.
        this.loadFrom(ad, new AdLoader.Callback() {
            @Override public void onStart() {
                if (listener != null) {
                    listener.onStart(InterstitialAdView.this);
                }
            }

            @Override public void onError(AdError error) {
                if (listener != null) {
                    listener.onError(InterstitialAdView.this, error);
                }
            }

            @Override public void onLoaded(Advertisement ad) {
                // Tracking starts even when no listener is set, and it starts before the listener
                // hears of the load.
                viewabilityTracker.startTracking(ad, InterstitialAdView.this);
                if (listener != null) {
                    listener.onLoaded(InterstitialAdView.this);
                }
            }

            @Override public void onEnd() {
                if (listener != null) {
                    listener.onEnd(InterstitialAdView.this);
                }
            }

            // The loader asks the view's current tracker whether the ad counts as impressed.
            @Override public boolean isImpressed(Advertisement ad) {
                return viewabilityTracker.isImpressed(ad);
            }
        });
    }

    @Override
    public void destroy() {
        // The tracker is cleared while the view is still intact, before the base class runs its
        // own destroy.
        viewabilityTracker.clear();
        super.destroy();
    }

    protected InterstitialAdViewListener getInterstitialAdViewListener() {
        return listener;
    }

    protected AdViewabilityTracker getViewabilityTracker() {
        return viewabilityTracker;
    }

    /**
     * Sets an {@link InterstitialAdViewListener} to perform actions set.
     *
     * @param listener to be set.
     */
    public void setAdListener(InterstitialAdViewListener listener) {
        this.listener = listener;
    }

    protected void setViewabilityTracker(AdViewabilityTracker viewabilityTracker) {
        this.viewabilityTracker = viewabilityTracker;
    }
}
