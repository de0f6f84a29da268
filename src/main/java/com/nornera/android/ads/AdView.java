/*
 * A view that requests an ad of its type and shows it. loadAd validates the view, asks AdLoader
 * for an ad through AdRequestParams, and on success hands the ad to loadFrom with the shared
 * callback, which starts viewability tracking and then tells the listener. Errors from validation,
 * loading or display all reach the listener as onAdError, and a click that opens the ad reaches it
 * as onAdLeftApplication.
 */
package com.nornera.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.nornera.android.ads.core.AdContentView;
import com.nornera.android.ads.core.AdLoader;
import com.nornera.android.exception.AdvertisementException;
import com.nornera.android.models.Advertisement;
import com.nornera.android.private_.AdRequestParams;
import com.nornera.android.private_.AdValidator;
import com.nornera.android.private_.AdViewabilityTracker;

/**
 * A banner (display type) or native ad in the app's layout. A native AdView holds the app's
 * views with the ilm_* ids (a title, and an image or an icon), which get the ad's fields.
 */
public class AdView extends AdContentView
{
    /**
     * Decides whether a loaded ad counts as impressed; the loader asks it through the callback's
     * isImpressed, and destroy clears it.
     */
    private final AdViewabilityTracker viewabilityTracker = new AdViewabilityTracker();
    /**
     * Read at each loadAd, so it must be set before loading; it is null until then.
     */
    private AdType type;
    /**
     * May be null; every notification checks it first.
     */
    private AdViewListener listener;

    /**
     * One callback shared by every ad this view loads, passed to loadFrom each time.
     */
    private final AdLoader.Callback callback = new AdLoader.Callback()
    {
        @Override
        public void onStart()
        {
        }

        @Override
        public void onError(AdError error)
        {
            notifyError(error);
        }

        @Override
        public void onLoaded(Advertisement ad)
        {
            // Tracking starts before the listener hears that the ad is ready.
            viewabilityTracker.startTracking(ad, AdView.this);
            if (listener != null)
            {
                listener.onAdViewReady(AdView.this);
            }
        }

        @Override
        public void onEnd()
        {
        }

        @Override
        public boolean isImpressed(Advertisement ad)
        {
            return viewabilityTracker.isImpressed(ad);
        }
    };

    public AdView(Context context)
    {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AdType getType()
    {
        return type;
    }

    public void setType(AdType type)
    {
        this.type = type;
    }

    public void setAdListener(AdViewListener listener)
    {
        this.listener = listener;
    }

    public void loadAd(AdRequest request)
    {
        try
        {
            // A view that fails validation reports INVALID_REQUEST and makes no request at all.
            AdValidator.validateAdView(this);
        }
        catch (AdvertisementException e)
        {
            notifyError(AdError.INVALID_REQUEST);
            return;
        }
        AdLoader.requestAd(getContext(), new AdRequestParams(type, request), new AdLoader.Listener()
        {
            @Override
            public void onAdReceived(Advertisement ad)
            {
                loadFrom(ad, callback);
            }

            @Override
            public void onAdFailed(AdError error)
            {
                notifyError(error);
            }
        });
    }

    private void notifyError(AdError error)
    {
        if (listener != null)
        {
            listener.onAdError(this, error);
        }
    }

    @Override
    protected void onAdClicked()
    {
        if (listener != null)
        {
            listener.onAdLeftApplication(this);
        }
    }

    /**
     * Pauses the ad's page; pauseTimers also stops the JavaScript timers of every WebView of the
     * app.
     */
    public void pause(boolean pauseTimers)
    {
        WebView webView = getWebView();
        if (webView != null)
        {
            webView.onPause();
            if (pauseTimers)
            {
                webView.pauseTimers();
            }
        }
    }

    /**
     * Always resumes the timers, which restarts those of every WebView of the app, even if pause
     * was called without pauseTimers.
     */
    public void resume()
    {
        WebView webView = getWebView();
        if (webView != null)
        {
            webView.onResume();
            webView.resumeTimers();
        }
    }

    @Override
    public void destroy()
    {
        // The tracker is cleared before the superclass drops the WebView and the ad.
        viewabilityTracker.clear();
        super.destroy();
    }
}
