/*
 * Loads a full-screen ad and later shows it in the SDK activity. loadAd asks AdLoader for an ad
 * and wraps a received one in an InterstitialAdView that reports back to this object; the view's
 * onLoaded sets the loaded flag that show() requires. show() puts the view and this listener into
 * the registry's overlay controller and starts the activity. The controller's onShow and onDismiss
 * callbacks store and then clear that activity, destroy the view and reset the flag, so each load
 * allows one showing.
 */
package com.nornera.android.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.nornera.android.ads.AdActivity;
import com.nornera.android.ads.AdError;
import com.nornera.android.ads.AdRequest;
import com.nornera.android.ads.AdType;
import com.nornera.android.ads.core.AdCoreRegistry;
import com.nornera.android.ads.core.AdLoader;
import com.nornera.android.models.Advertisement;
import com.nornera.android.private_.AdOverlayController;
import com.nornera.android.private_.AdRequestParams;

/**
 * A full-screen ad. loadAd requests and prepares it; show() opens it over the app in the SDK
 * activity, with a close button.
 */
public class InterstitialAd implements InterstitialAdViewListener, AdOverlayController.Listener
{
    private final Context context;
    private InterstitialAdListener listener;
    /**
     * A new view is created for each received ad and destroyed in onDismiss.
     */
    private InterstitialAdView view;
    /**
     * Set only while the ad is on screen, from onShow to onDismiss; the close button finishes it
     * and does nothing while it is null.
     */
    private Activity activity;
    /**
     * True from onLoaded until onDismiss; show() does nothing while it is false.
     */
    private boolean loaded;

    public InterstitialAd(Context context)
    {
        this.context = context;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener)
    {
        this.listener = listener;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public void loadAd(AdRequest request)
    {
        AdRequestParams params = new AdRequestParams(AdType.FULL_SCREEN, request);
        params.setInterstitial(true);
        AdLoader.requestAd(context, params, new AdLoader.Listener()
        {
            @Override
            public void onAdReceived(Advertisement ad)
            {
                // The anonymous subclass turns a click on the ad into onAdLeftApplication for the
                // app's listener.
                view = new InterstitialAdView(context)
                {
                    @Override
                    protected void onAdClicked()
                    {
                        if (listener != null)
                        {
                            listener.onAdLeftApplication(InterstitialAd.this);
                        }
                    }
                };
                // Registered before view.loadAd so the view's onLoaded or onError calls reach this
                // object.
                view.setAdListener(InterstitialAd.this);
                view.setOnCloseListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (activity != null)
                        {
                            activity.finish();
                        }
                    }
                });
                view.loadAd(ad);
            }

            @Override
            public void onAdFailed(AdError error)
            {
                // Loader failures go through onError with a null view, so the app gets one error
                // callback for both loader and view failures.
                onError(null, error);
            }
        });
    }

    /**
     * Opens the loaded ad; does nothing before it is loaded.
     */
    public void show()
    {
        if (loaded)
        {
            // The overlay controller is how the started activity reaches the view and this
            // listener; onDismiss sets it back to null.
            AdCoreRegistry.getInstance().setOverlayController(new AdOverlayController(view, this));
            AdActivity.startActivityToShowInterstitial(context);
        }
    }

    @Override
    public void onStart(InterstitialAdView view)
    {
    }

    @Override
    public void onError(InterstitialAdView view, AdError error)
    {
        if (listener != null)
        {
            listener.onAdError(this, error);
        }
    }

    @Override
    public void onLoaded(InterstitialAdView view)
    {
        loaded = true;
        if (listener != null)
        {
            listener.onAdReady(this);
        }
    }

    @Override
    public void onEnd(InterstitialAdView view)
    {
    }

    @Override
    public void onShow(Activity activity)
    {
        this.activity = activity;
        if (listener != null)
        {
            listener.onAdOpened(this);
        }
    }

    /**
     * The ad is shown once: closing it releases it.
     */
    @Override
    public void onDismiss()
    {
        loaded = false;
        activity = null;
        AdCoreRegistry.getInstance().setOverlayController(null);
        view.destroy();
        if (listener != null)
        {
            listener.onAdClosed(this);
        }
    }

    /**
     * Back closes the ad like its close button.
     */
    @Override
    public boolean onBackPressed()
    {
        return false;
    }
}
