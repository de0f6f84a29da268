/*
 * Adapter that lets AdMob mediation load banner and interstitial ads through the com.nornera ads
 * SDK. Each request first reads the server-parameter JSON to start the SDK with an app id. It then
 * builds an AdRequest from AdMob's targeting data and the ad unit id, and forwards SDK callbacks
 * to the AdMob listener, turning SDK error values into AdMob's integer codes. The newest banner
 * view and interstitial are kept in fields so that the lifecycle calls and showInterstitial act on
 * them.
 */
package com.nornera.mediation.admob;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.nornera.android.NorneRa;
import com.nornera.android.NorneRaOptions;
import com.nornera.android.ads.AdError;
import com.nornera.android.ads.AdRequest;
import com.nornera.android.ads.AdType;
import com.nornera.android.ads.AdView;
import com.nornera.android.ads.AdViewListener;
import com.nornera.android.ads.interstitial.InterstitialAd;
import com.nornera.android.ads.interstitial.InterstitialAdListener;
import com.nornera.android.profile.UserProfile;

import java.util.Date;

import org.json.JSONObject;

public class NorneRaAdapter implements CustomEventBanner,
                                           CustomEventInterstitial
{

    public static final String TAG = "NorneRa";

    /**
     * Sent as the request agent on every ad request built by createAdRequest.
     */
    public static final String REQUEST_AGENT = "admob";

    /**
     * Keys read from the JSON string in serverParameters.
     */
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_AD_UNIT_ID = "ad_unit_id";

    /**
     * Each request replaces these fields, so the lifecycle methods and showInterstitial reach only
     * the most recent instance.
     */
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;

    // Maps to AdMob error codes: 0 internal error, 1 invalid request,
    // 2 network error, 3 no fill
    static int adErrorToAdMobError(final AdError adError)
    {
        int admobError;

        switch (adError)
        {
            case INTERNAL_ERROR:
                admobError = 0;
                break;
            // Some SDK errors are folded into the nearest AdMob code: an invalid SDK version is
            // reported as no fill, and unauthorized or missing Play services as an invalid
            // request.
            case INVALID_SDK_VERSION:
            case NO_FILL:
                admobError = 3;
                break;
            case NETWORK_NOT_AVAILABLE:
            case TIMEOUT:
                admobError = 2;
                break;
            case INVALID_REQUEST:
            case UNAUTHORIZED:
            case GOOGLE_PLAY_SERVICES_NOT_FOUND:
                admobError = 1;
                break;
            // Any SDK error not listed above is reported as an internal error.
            default:
                admobError = 0;
        }

        return admobError;
    }

    /**
     * A smart banner is matched by equality first, since its width and height are not real pixel
     * sizes. Other sizes are looked up by dimensions, and a null result means the size is
     * unsupported.
     */
    private static AdType convertAdSizeToAdType(AdSize adSize)
    {
        return adSize.equals(AdSize.SMART_BANNER) ?
               AdType.SMART_BANNER :
               AdType.getBySize(adSize.getWidth(), adSize.getHeight());
    }

    /**
     * Copies gender, birthday, keywords and the ad unit id into the SDK request. The
     * child-directed flag is set only when AdMob says true or false, so an unspecified tag leaves
     * the AdRequest default unchanged.
     */
    static AdRequest createAdRequest(MediationAdRequest mediationAdRequest, String adUnitId)
    {
        AdRequest adRequest = new AdRequest();

        adRequest.setUserProfile(new UserProfile(getGender(mediationAdRequest),
                                                 getBirthdate(mediationAdRequest)));
        adRequest.setKeywords(mediationAdRequest.getKeywords());
        adRequest.setRequestAgent(REQUEST_AGENT);
        adRequest.setAdUnitId(adUnitId);

        switch (mediationAdRequest.taggedForChildDirectedTreatment())
        {
            case MediationAdRequest.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE:
                adRequest.setTaggedForChildren(true);
                break;

            case MediationAdRequest.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE:
                adRequest.setTaggedForChildren(false);
                break;
        }

        return adRequest;
    }

    /**
     * Returns null when the key is absent, and logs and returns null on any failure such as
     * unparsable JSON. For example, {"app_id":"x"} yields null.
     */
    private static String getAdUnitId(String serverParameters)
    {
        try
        {
            JSONObject json = new JSONObject(serverParameters);

            if (json.has(KEY_AD_UNIT_ID))
            {
                return json.getString(KEY_AD_UNIT_ID);
            }
        }
        catch (Throwable t)
        {
            Log.w(TAG, "Extraction of server parameters has failed with exception " + t.getMessage());
        }
        return null;
    }

    private static Date getBirthdate(MediationAdRequest mediationAdRequest)
    {
        Date birthday = mediationAdRequest.getBirthday();

        // A time of -1 is treated as an unset birthday

        if (birthday != null && birthday.getTime() == -1L) return null;

        return birthday;
    }

    /**
     * Any AdMob gender code other than 1 or 2 maps to UNDEFINED.
     */
    private static UserProfile.Gender getGender(MediationAdRequest mediationAdRequest)
    {
        UserProfile.Gender gender;

        switch (mediationAdRequest.getGender())
        {
            case 1: // male
                gender = UserProfile.Gender.MALE;
                break;
            case 2: // female
                gender = UserProfile.Gender.FEMALE;
                break;
            default:
                gender = UserProfile.Gender.UNDEFINED;
                break;
        }

        return gender;
    }

    /**
     * Parses the same JSON again just for the app id. The SDK is started only when app_id is
     * present, and a parse failure is only logged, so the ad request that follows still goes
     * ahead.
     */
    private static void setupNorneRa(Context context, String serverParameters)
    {
        try
        {
            JSONObject json = new JSONObject(serverParameters);
            String appId = null;

            if (json.has(KEY_APP_ID)) appId = json.getString(KEY_APP_ID);
            if (appId != null) setupNorneRaOptions(context, appId);
        }
        catch (Throwable t)
        {
            Log.w(TAG, "Extraction of server parameters has failed with exception " + t.getMessage());
        }
    }

    /**
     * Sets the ads key and turns logging on for every call, then starts the SDK with those
     * options; this runs on every request that carries an app id.
     */
    private static void setupNorneRaOptions(Context context, String adsKey)
    {
        NorneRaOptions options = NorneRaOptions.getInstance(context);
        options.setAdsKey(adsKey);
        options.setLogEnabled(true);
        NorneRa.init(context, options);
    }

    /**
     * The lifecycle callbacks act only on the banner view; the interstitial is not paused, resumed
     * or destroyed here.
     */
    @Override
    public void onDestroy()
    {
        if (mAdView != null)
        {
            mAdView.destroy();
        }
    }

    @Override
    public void onPause()
    {
        if (mAdView != null)
        {
            mAdView.pause(false);
        }
    }

    @Override
    public void onResume()
    {
        if (mAdView != null)
        {
            mAdView.resume();
        }
    }

    /**
     * Sets up the SDK, checks the size, creates a new AdView, wires clicks and SDK callbacks to
     * AdMob, then starts loading. Success or failure is reported later through the listener.
     */
    @Override
    public void requestBannerAd(Context context,
                                final CustomEventBannerListener listener,
                                String serverParameters,
                                AdSize adSize,
                                MediationAdRequest mediationAdRequest,
                                Bundle customEventExtras)
    {
        setupNorneRa(context, serverParameters);

        final AdType adType = convertAdSizeToAdType(adSize);

        // An unsupported size fails at once with AdMob code 1 and creates no AdView.
        if (adType == null)
        {
            Log.w(TAG, "Requested AdSize is incompatible: " + adSize);
            // AdMob invalid request error code
            listener.onAdFailedToLoad(1);
            return;
        }

        // Request the ad

        mAdView = new AdView(context);
        mAdView.setType(adType);

        // Clicks are taken from the view's own click listener rather than from the SDK listener.
        mAdView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i(TAG, "Ad clicked");
                listener.onAdClicked();
            }
        });

        mAdView.setAdListener(new AdViewListener()
        {
            @Override
            public void onAdError(AdView adView, AdError adError)
            {
                Log.i(TAG, "Ad error: " + adError);
                listener.onAdFailedToLoad(adErrorToAdMobError(adError));
                // The failed view is destroyed right after AdMob is told. This uses the callback's
                // view, since a later request may already have replaced the field.
                adView.destroy();
            }

            @Override
            public void onAdLeftApplication(AdView adView)
            {
                Log.i(TAG, "Ad left application");
                listener.onAdLeftApplication();
            }

            @Override
            public void onAdViewReady(AdView adView)
            {
                Log.i(TAG, "Ad ready");
                // The loaded view itself is passed to AdMob for display.
                listener.onAdLoaded(adView);
            }
        });

        // May be null; the request is sent with a null ad unit id in that case.
        final String adUnitId = getAdUnitId(serverParameters);

        mAdView.loadAd(createAdRequest(mediationAdRequest, adUnitId));

        Log.i(TAG, "Ad requested. " +
                   "AdSize: " + adSize.toString() +
                   " AdType: " + adType.toString());
    }

    /**
     * Unlike banners, this has no size check; only the ready, opened, closed, left-application and
     * error callbacks are forwarded.
     */
    @Override
    public void requestInterstitialAd(Context context,
                                      final CustomEventInterstitialListener listener,
                                      String serverParameters,
                                      MediationAdRequest mediationAdRequest,
                                      Bundle customEventExtras)
    {
        setupNorneRa(context, serverParameters);

        // Request the ad

        mInterstitialAd = new InterstitialAd(context);

        mInterstitialAd.setInterstitialAdListener(new InterstitialAdListener()
        {
            @Override
            public void onAdClosed(InterstitialAd interstitialAd)
            {
                Log.i(TAG, "Interstitial closed");
                listener.onAdClosed();
            }

            @Override
            public void onAdError(InterstitialAd interstitialAd, AdError adError)
            {
                Log.i(TAG, "Interstitial error: " + adError);
                listener.onAdFailedToLoad(adErrorToAdMobError(adError));
            }

            @Override
            public void onAdLeftApplication(InterstitialAd interstitialAd)
            {
                Log.i(TAG, "Interstitial left application");
                listener.onAdLeftApplication();
            }

            @Override
            public void onAdOpened(InterstitialAd interstitialAd)
            {
                Log.i(TAG, "Interstitial opened");
                listener.onAdOpened();
            }

            @Override
            public void onAdReady(InterstitialAd interstitialAd)
            {
                Log.i(TAG, "Interstitial ready");
                listener.onAdLoaded();
            }
        });

        final String adUnitId = getAdUnitId(serverParameters);

        mInterstitialAd.loadAd(createAdRequest(mediationAdRequest, adUnitId));

        Log.i(TAG, "Interstitial requested");
    }

    /**
     * Does nothing if no interstitial was requested or it has not finished loading.
     */
    @Override
    public void showInterstitial()
    {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded())
        {
            mInterstitialAd.show();
        }
    }
}
